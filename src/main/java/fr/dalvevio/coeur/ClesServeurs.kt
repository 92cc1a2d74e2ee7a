/*
 * Turns the servers directory JSON into a map from each requested code to its hexadecimal key,
 * fetched through the GitHub contents API URL built by url. Codes absent from the directory or
 * with malformed values are left out.
 */
package fr.dalvevio.coeur

import org.json.JSONObject

/**
 * Analyse l'annuaire des serveurs : chaque entrée fautive est ignorée plutôt que d'invalider
 * tout l'annuaire.
 */
object ClesServeurs {

    /** API GitHub : contenu du fichier cles.json du dépôt. */
    fun url(depot: String): String =
        "https://api.github.com/repos/$depot/contents/cles.json"

    /** code → clé en hexadécimal, pour chaque code dont l'entrée est valide. */
    fun analyser(json: String, codes: Collection<String>): Map<String, String> = try {
        val serveurs = JSONObject(json).optJSONObject("serveurs")
        // optString returns an empty string for an absent code. That fails the pattern, so the
        // code is dropped. Because matches tests the whole string, padding is trimmed first.
        if (serveurs == null) emptyMap() else codes.mapNotNull { code ->
            serveurs.optString(code).trim()
                .takeIf { format.matches(it) }
                ?.let { code to it }
        }.toMap()
    } catch (_: Exception) {
        emptyMap()
    }

    // Hexadécimal, de 32 à 128 caractères.
    private val format = Regex("[0-9a-fA-F]{32,128}")
}
