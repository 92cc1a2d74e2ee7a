package fr.dalvevio.coeur

import org.json.JSONObject

/**
 * Forme du message d'état du compte poussé vers l'UI d'un tiers.
 *
 * Pur : construit le message à partir du résumé du compte.
 */
object CompteTiers {
    /**
     * [resume] : résumé du compte, null si non connecté (tous les compteurs à 0).
     * [achatPossible] : le tiers peut proposer d'alimenter le compte.
     */
    fun publier(resume: JSONObject?, communaute: Boolean, achatPossible: Boolean = false): JSONObject =
        JSONObject()
            .put("connecte", resume != null)
            .put("communaute", communaute)
            .put("solde", resume?.optLong("solde") ?: 0L)
            .put("consommeAujourdhui", resume?.optLong("consommeAujourdhui") ?: 0L)
            .put("plafondJour", resume?.optLong("plafondJour") ?: 0L)
            .put("servis", resume?.optLong("servis") ?: 0L)
            .put("achatPossible", achatPossible)
}
