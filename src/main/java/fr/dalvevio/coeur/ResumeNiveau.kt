package fr.dalvevio.coeur

/** Résumé d’usage par niveau de modèle. */
data class ResumeNiveau(
    val demandes: Int,
    val dureeMoyenneMs: Long,
    val jetons: Long,
)
