/*
 * Gives the retry wait after consecutive failures: delaiMs indexes DELAIS_S by the failure count
 * minus one, so three failures wait 60000 ms. Zero, a negative count or more than eight failures
 * returns null.
 */
package fr.dalvevio.coeur

object Reprise {

    /** Nombre maximal d'échecs consécutifs donnant lieu à une nouvelle tentative. */
    const val ESSAIS_MAX = 8

    // Délais (en secondes) après les 1er, 2e, … échecs consécutifs.
    private val DELAIS_S = longArrayOf(10, 30, 60, 120, 300, 600, 600, 600)

    /**
     * Délai d'attente, en millisecondes, avant la prochaine tentative après
     * [echecs] échecs consécutifs. null = plus de tentative.
     */
    fun delaiMs(echecs: Int): Long? =
        if (echecs < 1 || echecs > ESSAIS_MAX) null
        else DELAIS_S[echecs - 1] * 1_000L
}
