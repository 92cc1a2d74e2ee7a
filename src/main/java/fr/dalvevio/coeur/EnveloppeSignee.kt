/*
 * Parses the server's envelope JSON into three string fields, returning null instead of throwing
 * on any malformed body.
 */
package fr.dalvevio.coeur

import org.json.JSONObject

/**
 * Enveloppe signée reçue du serveur : le catalogue, sa signature et la clé.
 */
data class EnveloppeSignee(val catalogue: String, val signature: String, val cle: String) {
    companion object {
        /** Lit l'enveloppe reçue. Null si le corps est mal formé. */
        fun lire(json: String): EnveloppeSignee? = try {
            // The body is parsed only after JsonSur.profondeurAcceptable accepts it; otherwise the
            // result is null without parsing.
            if (!JsonSur.profondeurAcceptable(json)) {
                null
            } else {
                val o = JSONObject(json)
                val c = o.opt("catalogue")
                val s = o.opt("signature")
                val k = o.opt("cle")
                // opt yields null for a missing key and keeps the value's JSON type otherwise, so
                // a missing field or a number or object in its place gives null.
                if (c is String && s is String && k is String)
                    EnveloppeSignee(c, s, k) else null
            }
        } catch (e: Exception) {
            null
        } catch (e: StackOverflowError) {
            // Un conteneur imbriqué à l'excès peut épuiser la pile du lecteur
            // récursif malgré le contrôle : le corps est rejeté.
            null
        }
    }
}
