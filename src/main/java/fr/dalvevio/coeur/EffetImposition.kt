/*
 * Holds the predicted outcome of an imposition or lift, computed before acting. The wanted variant
 * sets before and after, which default to the nominal variants, decide both whether anything
 * changes and the net byte delta.
 */
package fr.dalvevio.coeur

/**
 * Effet prévisible d'une imposition ou d'une levée, calculé avant d'agir :
 * niveau, variantes avant et après, articles relevés, piliers au-dessus.
 */
data class EffetImposition(
    val niveau: Niveau?,
    val avant: Variante?,
    val apres: Variante?,
    val relevees: List<String>,
    val auDessus: List<String>,
    // Ensemble des variantes réellement voulues, qui peut dépasser la seule
    // variante nominale.
    val vouluesAvant: Set<Variante> = setOfNotNull(avant),
    val vouluesApres: Set<Variante> = setOfNotNull(apres)
) {
    /** Vrai si les variantes voulues ne changent pas. */
    val sansEffet: Boolean get() = vouluesAvant == vouluesApres

    /** Articles gérés réellement ajoutés (positif) ou allégés (négatif), en octets. */
    val octets: Long get() {
        // Sums the sizes of all files of the given variants, counting each name once with its
        // first occurrence's size, so a file shared by two variants is not counted twice.
        fun taille(vs: Set<Variante>) =
            vs.flatMap { it.fichiers }.distinctBy { it.nom }.sumOf { it.taille }
        // For example, before {A} totals 100 bytes and after {A, B} totals 150 bytes, so the
        // result is 50; dropping B instead gives -50.
        return taille(vouluesApres) - taille(vouluesAvant)
    }
}
