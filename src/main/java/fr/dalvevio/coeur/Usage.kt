/*
 * Token usage of one call, input and output, and whether the counts are estimated.
 */
package fr.dalvevio.coeur

/** Jetons d'entrée et de sortie d'un appel ; [estime] quand ils sont estimés, pas comptés. */
data class Usage(
    val entree: Long,
    val sortie: Long,
    val estime: Boolean,
)
