/*
 * Compares the variants one Dalvevio would get before and after it imposes one level on every Role or
 * withdraws its demand, with the other Dalvevio's demands held fixed. It also sorts the other Dalvevio
 * by whether their highest demand lies below or above that level.
 */
package fr.dalvevio.coeur

/**
 * L'effet qu'aurait l'imposition d'un niveau par UN Dalvevio sur tous ses rôles.
 */
object Imposition {

    /**
     * Ce que [dalvevio] voudra après avoir imposé ([niveau] != null) ou retiré
     * ([niveau] == null) sa demande, les demandes des autres Dalvevio étant INCHANGÉES.
     */
    fun effet(
        catalogue: Catalogue,
        demandes: Map<String, Map<Role, Niveau>>,
        dalvevio: String,
        niveau: Niveau?,
    ): EffetImposition {
        // Removing dalvevio first means a null niveau simply drops its demand.
        val apps = demandes - dalvevio
        val demandesApres = apps.let {
            if (niveau == null) it else it + (dalvevio to Role.entries.associateWith { niveau })
        }
        val vouluesAvant = voulues(catalogue, dalvevio, demandes)
        val vouluesApres = voulues(catalogue, dalvevio, demandesApres)
        // Niveau maximal demandé par chacun des AUTRES Dalvevio.
        val maxParApp = apps.mapNotNull { (p, r) -> r.values.maxOrNull()?.let { p to it } }
        // Others at exactly the imposed level fall in neither list, Dalvevio with empty role maps are
        // skipped, and a null niveau leaves both lists empty.
        val relevees = niveau?.let { n -> maxParApp.filter { it.second < n }.map { it.first }.sorted() } ?: emptyList()
        val auDessus = niveau?.let { n -> maxParApp.filter { it.second > n }.map { it.first }.sorted() } ?: emptyList()
        return EffetImposition(
            niveau = niveau,
            avant = vouluesAvant.maxByOrNull { it.niveau },
            apres = vouluesApres.maxByOrNull { it.niveau },
            relevees = relevees,
            auDessus = auDessus,
            vouluesAvant = vouluesAvant,
            vouluesApres = vouluesApres,
        )
    }

    /** Le corps voulu pour [dalvevio] donné une répartition de demandes. */
    private fun voulues(catalogue: Catalogue, dalvevio: String, d: Map<String, Map<Role, Niveau>>): Set<Variante> =
        Registre.planifier(catalogue, Registre.effectives(d, dalvevio)).variantes
}
