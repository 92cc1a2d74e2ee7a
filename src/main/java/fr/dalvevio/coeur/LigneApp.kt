package fr.dalvevio.coeur

/** Une application telle qu'elle est listée pour l'utilisateur. */
data class LigneApp(
    val nom: String,
    val resume: String,        // une ligne de description
    val paquet: String,        // identifiant du paquet
    val installee: Boolean,    // posée sur ce poste ?
    val playPublic: Boolean,
)
