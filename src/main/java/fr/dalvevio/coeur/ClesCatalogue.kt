/*
 * Builds the list of catalogue verification keys from JSON, either text supplied by the caller or
 * a resource bundled with the binary. Any failure at document level gives an empty list, which
 * leaves CatalogueSigne unable to match any key.
 */
package fr.dalvevio.coeur

import java.util.Base64

import org.json.JSONObject

/** Lit le document des clés : `{ "cles": [ { "id": "…", "publique": "<base64>" } ] }`. */
object ClesCatalogue {

    /**
     * A document without a "cles" array makes getJSONArray throw, and that falls through to the
     * empty list.
     */
    fun lire(json: String): List<ClePublique> = try {
        val tableau = JSONObject(json).getJSONArray("cles")
        (0 until tableau.length()).mapNotNull { i ->
            try {
                val o = tableau.getJSONObject(i)
                val id = o.getString("id")
                // An invalid Base64 value throws here, and only that one entry becomes null.
                val octets = Base64.getDecoder().decode(o.getString("publique"))
                // Une clé mal formée est ignorée plutôt que d'invalider tout le document.
                if (id.isNotEmpty() && octets.size == 32) ClePublique(id, octets) else null
            } catch (_: Exception) {
                null
            }
        }
    } catch (_: Exception) {
        emptyList() // document illisible ⇒ aucune clé
    }

    /** Clés embarquées dans le binaire. */
    fun embarquees(): List<ClePublique> = try {
        // A missing resource gives a null stream, hence an empty list.
        ClesCatalogue::class.java.getResourceAsStream(RESSOURCE)
            ?.use { lire(it.readBytes().toString(Charsets.UTF_8)) }
            ?: emptyList()
    } catch (_: Exception) {
        emptyList()
    }

    private const val RESSOURCE = "/cles-catalogue.json"
}
