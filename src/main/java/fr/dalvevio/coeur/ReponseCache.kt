/*
 * Immutable holder for a cached text, two Long values and an origin.
 */
package fr.dalvevio.coeur

class ReponseCache(
    val texte: String,
    val entree: Long,
    val sortie: Long,
    val origine: String,
)
