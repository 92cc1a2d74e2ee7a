/*
 * Encodes a refusal and its code into a single string with the DALVEVIO prefix, and decodes it back
 * into a code and text pair.
 */
package fr.dalvevio.coeur

/**
 * Codage d'un refus sous la forme `DALVEVIO:<code>:<texte>`.
 */
object RefusAcces {
    fun encoder(
        code: String,
        texte: String,
    ): String = "DALVEVIO:$code:$texte"

    /**
     * Le couple posé par [encoder], ou `null` s'il n'y en a pas.
     *
     * Une chaîne sans le préfixe `DALVEVIO:` donne `null`, de même qu'un préfixe
     * suivi d'un code vide ou sans `:` après le code.
     */
    fun decoder(message: String?): Pair<String, String>? {
        if (message == null || !message.startsWith("DALVEVIO:")) return null
        val reste = message.removePrefix("DALVEVIO:")
        val code = reste.substringBefore(':')
        // If code equals reste, no colon follows the code. Splitting happens at the first colon,
        // so the text may itself contain colons: "DALVEVIO:E1:a:b" gives ("E1", "a:b").
        if (code.isEmpty() || code == reste) return null
        return code to reste.substringAfter(':')
    }
}
