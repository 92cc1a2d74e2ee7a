/*
 * Chooses between the embedded catalogue and signed envelopes kept in the depot, in two stages:
 * proposer verifies and stores a candidate, and adopter later makes it active. Every read applies
 * the signature check and also requires a version no lower than the embedded one. All public
 * methods synchronise on the instance, so the cache and the depot writes stay consistent.
 */
package fr.dalvevio.coeur

/**
 * Catalogue actif : le catalogue signé enregistré dans le dépôt s'il est valide et pas plus
 * ancien que le catalogue embarqué, sinon le catalogue embarqué.
 *
 * Toute erreur (dépôt vide, enveloppe refusée, E/S) retombe sur le catalogue embarqué.
 * La vérification de l'enveloppe active est mémoïsée tant qu'elle ne change pas.
 */
class CatalogueActif(
    private val embarque: Catalogue,
    private val depot: DepotCatalogue,
    private val cles: List<ClePublique>,
    versionApp: String,
) {
    /** Contexte de vérification : version du catalogue embarqué et version de l'app. */
    private val contexte = Contexte(embarque.version, versionApp)
    /**
     * Holds the last envelope that passed valide together with its catalogue, and is compared by
     * equality with what the depot returns.
     */
    private var cache: Pair<EnveloppeSignee, Catalogue>? = null

    /** Catalogue faisant autorité ; retombe sur l'embarqué en cas de problème. */
    @Synchronized
    fun courant(): Catalogue {
        return try {
            val env = depot.lire() ?: return embarque
            cache?.takeIf { it.first == env }?.second?.let { return it }
            // An invalid envelope is not cached, so it is verified again on every call.
            valide(env)?.also { cache = env to it } ?: embarque
        } catch (e: Exception) { embarque }
    }

    /**
     * Vérifie l'enveloppe et l'enregistre comme proposée si elle est valide. N'adopte pas.
     */
    @Synchronized
    fun proposer(env: EnveloppeSignee): VerdictCatalogue =
        try {
            // Only the signature verdict decides whether the envelope is stored; the version floor
            // is applied later by propose and adopter.
            CatalogueSigne.verifier(env, cles, contexte)
                .also { v -> if (v is VerdictCatalogue.Valide) depot.ecrireProposee(env) }
        } catch (e: Exception) { VerdictCatalogue.Refuse(Raison.FORMAT, "Enregistrement du catalogue impossible.") }

    /** Catalogue proposé, s'il est valide ; null sinon. */
    @Synchronized
    fun propose(): Catalogue? =
        try {
            depot.lireProposee()?.let { valide(it) }
        } catch (_: Exception) {
            null
        }

    /** Rend actif le catalogue proposé s'il est valide et de la version attendue. */
    @Synchronized
    fun adopter(version: Int): Boolean =
        try {
            val env = depot.lireProposee()
            val c = env?.let(::valide)
            // The proposed version must match the caller's exactly, so adopter(13) against a
            // proposed version 14 returns false and writes nothing.
            if (env != null && c != null && c.version == version) {
                depot.ecrire(env)
                // The proposal is cleared only after the active write, so if ecrire throws, the
                // proposal stays and false is returned.
                depot.effacerProposee()
                cache = env to c
                true
            } else false
        } catch (_: Exception) { false }

    /** Catalogue de l'enveloppe s'il est valide et pas plus ancien que l'embarqué. */
    private fun valide(env: EnveloppeSignee): Catalogue? {
        // Any verdict other than Valide becomes null, and so does an older version: with an
        // embedded version 12, a signed version 11 yields null.
        val v = CatalogueSigne.verifier(env, cles, contexte) as? VerdictCatalogue.Valide
        return v?.catalogue?.takeIf { it.version >= embarque.version }
    }
}
