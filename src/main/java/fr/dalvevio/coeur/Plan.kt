package fr.dalvevio.coeur

/** Le plan de téléchargement calculé, et le rapport des demandes qu'il n'a pas pu servir. */
data class Plan(
    val variantes: Set<Variante>,
    val references: Map<String, Set<String>>,
    val insatisfaites: List<Demande>,
) {
    /** Les fichiers uniques du plan — les morceaux de mods distincts à télécharger une fois. */
    val fichiers: Set<String> get() = references.keys

    /** Le compteur d'un fichier : le nombre de mods qui dépendent de lui. 0 s'il est orphelin. */
    fun compteur(nom: String): Int = references[nom]?.size ?: 0
}
