package fr.dalvevio.coeur

/** Résumé d'usage par application (même paquet). */
data class ResumeApp(
    val paquet: String,
    val demandes: Int,
    val parOrigine: Map<Origine?, Int>,
    val erreurs: Int,
    val dureeMoyenneMs: Long,
    val jetons: Long,
)
