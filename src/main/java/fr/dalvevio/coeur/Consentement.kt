/*
 * Decides and stores each package's access consent, keyed by the SHA-256 fingerprints of its
 * signers. decider merges the app's current fingerprints, its stored Accord and the preapproved
 * fingerprints into a Decision. demande and decision build new Accord values without changing the
 * one passed in. lire and ecrire turn a package-keyed map to and from JSON. Nothing is kept in
 * this object, so the caller must hold the map and save what ecrire returns.
 */
package fr.dalvevio.coeur

import org.json.JSONObject

/**
 * Politique d'accord, PURE : décide l'accès d'une app d'après les empreintes de ses signataires, l'accord
 * enregistré et les empreintes préapprouvées. L'empreinte est le SHA-256 du certificat signataire, en hexadécimal
 * minuscule.
 */
object Consentement {

    // Limite par minute appliquée par défaut.
    const val PAR_MINUTE_DEFAUT = 30
    val LIMITES = listOf(10, 30, 120)

    /**
     * Un refus enregistré passe AVANT tout. Un accord déjà tranché vaut s'il porte sur une empreinte de l'app.
     * Sinon une empreinte préapprouvée donne un accès autorisé, distant et PRÉCOCHÉ ; à défaut, la
     * décision reste INCONNU.
     */
    fun decider(empreintes: Collection<String>, accord: Accord?, preapprouvees: Collection<String>): Decision {
        // Lowercasing into a set makes matches case-insensitive and merges duplicate fingerprints.
        val emp = empreintes.map { it.lowercase() }.toSet()
        // This runs before any fingerprint check, so a refusal stored for an older signer still
        // blocks the app after its signature changes.
        if (accord?.statut == StatutAcces.REFUSE) return Decision(StatutAcces.REFUSE, false, PAR_MINUTE_DEFAUT)
        // An EN_ATTENTE or INCONNU accord, or one for a fingerprint the app no longer has, falls
        // through to the preapproval check.
        if (accord != null && accord.empreinte.lowercase() in emp && accord.statut in DECIDES)
            return Decision(accord.statut, accord.distant, accord.parMinute, quotaDistant = accord.quotaDistant)
        // Matches ignore case on both sides, so an uppercase preapproved entry still counts.
        if (emp.any { it in preapprouvees.map(String::lowercase) })
            return Decision(StatutAcces.AUTORISE, distant = true, PAR_MINUTE_DEFAUT, preapprouve = true)
        return INCONNU
    }

    /**
     * Only the undecided result carries a rate of 0; a decided accord carries its own parMinute,
     * and the refusal and the preapproval use PAR_MINUTE_DEFAUT.
     */
    private val INCONNU = Decision(StatutAcces.INCONNU, false, 0)
    private val DECIDES = setOf(StatutAcces.AUTORISE, StatutAcces.REFUSE)

    /** Enregistre une demande en attente pour l'empreinte donnée, ou rien s'il n'y a pas lieu de demander. */
    fun demande(paquet: String, empreinte: String, nom: String, existant: Accord?, maintenant: Long): Accord? {
        // Une demande n'écrase pas un REFUSE et ne ré-interroge pas une app déjà tranchée pour la même
        // empreinte : seule une réponse manquante ou une signature changée justifie de redemander.
        if (existant?.statut == StatutAcces.REFUSE) return null
        // Example: an accord AUTORISE for fingerprint A with the app now signed by B gives a new
        // EN_ATTENTE accord for B. An EN_ATTENTE accord for the same fingerprint gives null.
        if (existant != null && existant.empreinte.equals(empreinte, true) && existant.statut != StatutAcces.INCONNU) return null
        return Accord(paquet, empreinte.lowercase(), StatutAcces.EN_ATTENTE, nom.take(80), maintenant)
    }

    /** Enregistre le choix : l'accès distant n'est conservé que si l'app est autorisée. */
    fun decision(a: Accord, autoriser: Boolean, maintenant: Long): Accord =
        a.copy(
            statut = if (autoriser) StatutAcces.AUTORISE else StatutAcces.REFUSE,
            le = maintenant,
            distant = autoriser && a.distant,
        )

    /** Persistance EN CLAIR : une empreinte de signataire n'est pas un secret. Un JSON illisible donne une table vide. */
    fun lire(json: String?): Map<String, Accord> = runCatching {
        // A null input returns at once; malformed JSON throws, and runCatching turns that into an
        // empty map.
        val o = JSONObject(json ?: return emptyMap())
        o.keys().asSequence().mapNotNull { p -> lireAccord(o, p) }.toMap()
    }.getOrDefault(emptyMap())

    /**
     * Entries are keyed by a.paquet, not by the map key, so two accords with the same paquet leave
     * only the last one written.
     */
    fun ecrire(accords: Map<String, Accord>): String = JSONObject().apply {
        accords.values.forEach { a ->
            put(a.paquet, JSONObject().put("empreinte", a.empreinte).put("statut", a.statut.name)
                .put("nom", a.nom).put("le", a.le).put("distant", a.distant)
                .put("parMinute", a.parMinute).put("quotaDistant", a.quotaDistant))
        }
    }.toString()

    // Un accord défectueux (clé manquante, statut inconnu, empreinte invalide) est sauté, sans perdre les
    // accords sains.
    private fun lireAccord(o: JSONObject, p: String): Pair<String, Accord>? {
        val a = o.optJSONObject(p) ?: return null
        val statut = runCatching { StatutAcces.valueOf(a.getString("statut")) }.getOrNull() ?: return null
        // Only 64 lowercase hex characters, the length of a SHA-256 hex digest, pass after
        // lowercasing.
        val emp = a.optString("empreinte").lowercase().takeIf { it.matches(Regex("[0-9a-f]{64}")) } ?: return null
        // A missing nom falls back to the package name. A parMinute of 1000 becomes 600 and one of
        // 0 becomes 1. A negative quotaDistant becomes 0.
        return p to Accord(p, emp, statut, a.optString("nom", p),
            a.optLong("le"), a.optBoolean("distant"),
            a.optInt("parMinute", PAR_MINUTE_DEFAUT).coerceIn(1, 600),
            a.optLong("quotaDistant").coerceAtLeast(0))
    }
}
