/*
 * Holds one group's raw consumption totals and merges two of them field by field with plus.
 */
package fr.dalvevio.coeur

/** Cumul brut d'un groupe de consommation — données lues telles quelles, rien de plus. */
data class Cumul(
    val demandes: Int = 0,
    val entree: Long = 0,
    val sortie: Long = 0,
    val estimees: Int = 0,
    val cache: Int = 0,
) {
    operator fun plus(o: Cumul) = Cumul(
        demandes + o.demandes,
        entree + o.entree,
        sortie + o.sortie,
        estimees + o.estimees,
        cache + o.cache,
    )

    /**
     * E.g. entree 120 and sortie 80 give 200 tokens.
     */
    val jetons: Long get() = entree + sortie
}
