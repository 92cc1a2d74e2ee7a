/*
 * Tracks server reachability per origin as a small state machine, with callers passing the current
 * time. verifie records a check and routes to succes or echec. echec sets a growing backoff, and
 * cleRevoquee blocks the origin until nouvelleCle discards its entry. Every public method is
 * synchronized on the instance around one shared map whose entries are created on first lookup.
 */
package fr.dalvevio.coeur

/**
 * État des serveurs publiés, par origine : statut, échecs successifs et recul.
 *
 * L'instant courant est passé en paramètre, ce qui rend chaque transition
 * testable sans horloge ni réseau.
 */
class EtatServeurs {

    enum class Statut { INCONNU, JOIGNABLE, INDISPONIBLE, CLE_REVOQUEE }

    /**
     * jusqua is the instant when backoff ends, and 0 means no backoff. verifie is the time of the
     * last recorded check.
     */
    private class Etat(
        var statut: Statut = Statut.INCONNU,
        var echecs: Int = 0,
        var jusqua: Long = 0L,
        var verifie: Long = 0L
    )

    private val etats = LinkedHashMap<Origine, Etat>()

    private fun etat(o: Origine) = etats.getOrPut(o) { Etat() }

    @Synchronized
    fun statut(o: Origine): Statut = etat(o).statut

    /** Un serveur en recul ou dont la clé a été révoquée n'est pas disponible. */
    @Synchronized
    fun disponible(o: Origine, maintenant: Long): Boolean {
        val x = etat(o)
        // A revoked key blocks the origin whatever the time. Otherwise the origin is available
        // once maintenant reaches jusqua.
        return x.statut != Statut.CLE_REVOQUEE && maintenant >= x.jusqua
    }

    /** La dernière vérification a-t-elle dépassé le cache ? */
    @Synchronized
    fun aVerifier(o: Origine, maintenant: Long): Boolean =
        maintenant - etat(o).verifie >= CACHE_MS

    /** Enregistre le résultat d'une vérification. */
    @Synchronized
    fun verifie(o: Origine, maintenant: Long, joignable: Boolean) {
        etat(o).verifie = maintenant
        // The check time is stored first, so even a failed check restarts the CACHE_MS window.
        if (joignable) succes(o) else echec(o, maintenant)
    }

    @Synchronized
    fun succes(o: Origine) {
        val x = etat(o)
        x.statut = Statut.JOIGNABLE
        x.echecs = 0
        x.jusqua = 0L
    }

    /**
     * Un serveur ne retombe jamais à « inconnu » : un échec le marque
     * indisponible et le place en recul.
     *
     * [attenteMs] : l'attente exacte imposée. Sinon le palier de [PALIERS_MS]
     * correspondant au nombre d'échecs successifs.
     */
    @Synchronized
    fun echec(o: Origine, maintenant: Long, attenteMs: Long? = null) {
        val x = etat(o)
        x.echecs += 1
        x.statut = Statut.INDISPONIBLE
        // The failure count picks the backoff step, capped at the last one: 60 s, then 120 s, then
        // 300 s from the third failure on. A fourth failure at 1000 sets jusqua to 301000.
        x.jusqua = maintenant + (attenteMs
            ?: PALIERS_MS[(x.echecs - 1).coerceAtMost(PALIERS_MS.lastIndex)])
    }

    /** Une clé révoquée interdit la connexion. */
    @Synchronized
    fun cleRevoquee(o: Origine) {
        // Only the status changes, so the failure count and jusqua stay as they were until
        // nouvelleCle.
        etat(o).statut = Statut.CLE_REVOQUEE
    }

    /** Une nouvelle clé repart d'un état neuf. */
    @Synchronized
    fun nouvelleCle(o: Origine) {
        // The next lookup recreates an unknown entry with verifie at 0, so aVerifier is true as
        // soon as maintenant reaches CACHE_MS.
        etats.remove(o)
    }

    companion object {
        /** Recul borné, selon le nombre d'échecs successifs. */
        val PALIERS_MS = listOf(60_000L, 120_000L, 300_000L)

        /** Durée de validité d'une vérification. */
        const val CACHE_MS = 60_000L
    }
}
