package fr.dalvevio.coeur

/** Un fichier téléchargeable : nom, taille, empreinte [sha256] et [url]. */
data class Fichier(
    val nom: String,
    val taille: Long,
    val sha256: String,
    val url: String,
)
