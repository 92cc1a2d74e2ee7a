/*
 * Ranks rows by installee alone, so two rows with the same installee value compare as equal.
 */
package fr.dalvevio.coeur

import kotlin.comparisons.compareValues

// Installed apps sort before the others.
class ComparateurInstallee : Comparator<LigneApp> {
    /**
     * Negating installee makes installed rows compare as false, and false sorts before true.
     */
    override fun compare(a: LigneApp, b: LigneApp): Int =
        compareValues(!a.installee, !b.installee)
}
