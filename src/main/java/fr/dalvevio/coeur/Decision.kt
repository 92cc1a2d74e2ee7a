package fr.dalvevio.coeur

/** La décision d'accès : statut + source + vitesse, avec une éventuelle pré-approbation. */
data class Decision(
    val statut: StatutAcces,
    val distant: Boolean,
    val parMinute: Int,
    val preapprouve: Boolean = false,
    /** Quota du distant ; 0 = aucun quota. */
    val quotaDistant: Long = 0,
)
