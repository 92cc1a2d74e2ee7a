/*
 * Wraps another comparator and keeps its result unless it reports a tie; ties are then settled by
 * comparing names passed through AppsDalvevio.normaliser.
 */
package fr.dalvevio.coeur

import kotlin.comparisons.compareValues

class ComparateurNomApres(private val precedent: Comparator<LigneApp>) : Comparator<LigneApp> {
    override fun compare(a: LigneApp, b: LigneApp): Int {
        val avant = precedent.compare(a, b)
        if (avant != 0) return avant
        return compareValues(AppsDalvevio.normaliser(a.nom), AppsDalvevio.normaliser(b.nom))
    }
}
