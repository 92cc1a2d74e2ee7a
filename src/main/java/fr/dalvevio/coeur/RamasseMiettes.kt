/*
 * Decides in one stateless pass which files on disk to delete, and returns the grace map for the
 * next pass. The caller must store that map and pass it back as orphelinsDepuis on the next call,
 * because it is the only record of when each orphan first appeared.
 */
package fr.dalvevio.coeur

/**
 * Le ramasse-miettes du miroir : choisit, parmi les fichiers présents, ceux qui ne servent plus.
 *
 * Deux règles :
 *  1. Un fichier pointé par le plan ou par une variante servie est gardé.
 *  2. Un orphelin dont toutes les variantes du catalogue qui le pointent appartiennent à une famille
 *     remplacée part tout de suite ; les autres orphelins ne partent qu'une fois la période de grâce
 *     écoulée depuis leur premier orphelinage.
 *
 * Fonction pure : l'état de grâce (le premier moment connu de chaque fichier orphelin) est entrée
 * et sortie.
 */
object RamasseMiettes {

    /** Délai de grâce par défaut. */
    const val GRACE_MS: Long = 24L * 3_600_000L  // 24 h

    /**
     * @param catalogue le catalogue, dont les variantes indiquent quelles familles pointent un fichier.
     * @param plan     le plan en cours ; ses fichiers sont gardés et ses variantes, groupées par
     *                 famille, permettent de reconnaître une famille remplacée.
     * @param servies  des variantes servies ; leurs fichiers sont gardés aussi.
     * @param presents les noms de fichiers actuellement sur disque.
     * @param orphelinsDepuis le premier moment connu de chaque fichier orphelin, en ms depuis l'époque.
     * @param maintenant l'instant courant, en ms depuis l'époque.
     * @param grace le délai de grâce d'un fichier orphelin.
     * @return (fichiers à supprimer, état de grâce à reporter). Les fichiers gardés sortent de l'état,
     *   de sorte que tout ré-orphelinage repart d'une nouvelle grâce.
     */
    fun passer(
        catalogue: Catalogue,
        plan: Plan,
        servies: Collection<Variante>,
        presents: Set<String>,
        orphelinsDepuis: Map<String, Long>,
        maintenant: Long,
        grace: Long = GRACE_MS,
    ): Pair<Set<String>, Map<String, Long>> {
        // A Set plus a list gives a Set, so a file named by both the plan and a served variant
        // counts once.
        val servis = plan.fichiers + servies.flatMap { v -> v.fichiers.map { it.nom } }
        // Kept names that are absent from disk play no further part, so only files actually
        // present can become orphans.
        val orphelins = presents - servis

        // Familles « remplacées » : toutes leurs variantes du plan sont complètes sur disque.
        val familles = plan.variantes.groupBy { it.famille }
        // Only families that appear in the plan can count as replaced; a family whose two plan
        // variants include one with a missing file does not qualify.
        val remplacees = familles
            .filterValues { vs -> vs.all { v -> v.fichiers.all { it.nom in presents } } }
            .keys

        // Un fichier est remplacé si au moins une variante du catalogue le pointe et que toutes
        // celles qui le pointent appartiennent à une famille remplacée.
        fun remplace(nom: String): Boolean =
            catalogue.variantes.filter { v -> v.fichiers.any { it.nom == nom } }
                .let { it.isNotEmpty() && it.all { v -> v.famille in remplacees } }

        // An orphan seen for the first time starts its clock now; entries for files that are no
        // longer orphans are dropped here.
        val suivant = orphelins.associateWith { orphelinsDepuis[it] ?: maintenant }
        // With grace at 86_400_000 and an orphan first seen at 1_000, it goes at maintenant
        // 86_401_000, because the test uses >=.
        val aSupprimer = suivant
            .filter { (nom, depuis) -> remplace(nom) || (maintenant - depuis >= grace) }
            .keys
        // Les orphelins conservés gardent leur premier moment d'orphelinage.
        return aSupprimer to (suivant - aSupprimer)
    }
}
