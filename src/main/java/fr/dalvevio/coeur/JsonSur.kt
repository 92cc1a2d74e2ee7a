/*
 * Rejects JSON nested beyond 32 levels by counting brackets in one character pass, before any
 * structured decoding.
 */
package fr.dalvevio.coeur

/**
 * Borne de profondeur d'un JSON non fiable, à vérifier AVANT tout décodage structuré :
 * une imbrication hostile ferait plonger le décodeur.
 */
object JsonSur {
    /** Cap de profondeur d'imbrication. */
    const val PROFONDEUR_MAX = 32

    /** `true` si la profondeur d'imbrication reste ≤ [PROFONDEUR_MAX] ; machine à états à 1
     *  passe qui ignore les accolades et crochets dans les chaînes (en respectant les échappements). */
    fun profondeurAcceptable(json: String): Boolean {
        var p = 0
        var chaine = false
        var echap = false
        for (c in json) {
            if (chaine) {
                when {
                    // The character after a backslash is skipped, so an escaped quote does not end
                    // the string.
                    echap -> echap = false
                    c == '\\' -> echap = true
                    c == '"' -> chaine = false
                }
            } else when (c) {
                '"' -> chaine = true
                '{', '[' -> if (++p > PROFONDEUR_MAX) return false
                '}', ']' -> if (p > 0) p--
            }
        }
        // Only depth is measured, so unbalanced input still passes, while 33 nested '[' fail at
        // the 33rd.
        return true
    }
}
