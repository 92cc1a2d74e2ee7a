/*
 * Wraps another comparator and settles its ties by the plain string order of paquet.
 */
package fr.dalvevio.coeur

import kotlin.comparisons.compareValues

class ComparateurPaquetApres(private val precedent: Comparator<LigneApp>) : Comparator<LigneApp> {
    override fun compare(a: LigneApp, b: LigneApp): Int {
        val avant = precedent.compare(a, b)
        if (avant != 0) return avant
        // Unlike the name tiebreak, paquet values are compared as they are, without normalising.
        return compareValues(a.paquet, b.paquet)
    }
}
