package fr.dalvevio.coeur

/** Raison d'un repli. */
enum class Raison {
    /** Le catalogue distant est illisible. */
    FORMAT,
    /** La signature du catalogue ne correspond pas. */
    SIGNATURE,
    /** La signature ne se vérifie par aucune des clés autorisées. */
    CLE_INCONNUE,
    /** La version ou le fichier d'une source ne correspond pas à la base embarquée. */
    BASE,
    /** Le catalogue distant est en deçà du plancher de révision. */
    REVISION,
    /** Un fichier pointé par le catalogue n'existe pas. */
    FICHIER,
    /** Le catalogue est trop ancien pour la version du lanceur. */
    VERSION_TROP_BASSE,
    /** La version du lanceur n'est pas compatible avec le catalogue. */
    INCOMPATIBLE,
}
