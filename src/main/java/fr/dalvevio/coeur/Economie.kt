package fr.dalvevio.coeur

/**
 * Économie réalisée par le local : demandes et jetons traités localement,
 * traduits en euros.
 */
data class Economie(
    val demandes: Int,
    val jetons: Long,
    val euros: Double,
    /** Une partie du périmètre a des jetons estimés, pas comptés précisément. */
    val approx: Boolean,
)
