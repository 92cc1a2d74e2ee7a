/*
 * Immutable snapshot of the catalogue: applied version, one of four states, a progress value and
 * an optional error.
 */
package fr.dalvevio.coeur

/**
 * État du catalogue : la version appliquée, un état, une progression et
 * l'erreur éventuelle.
 */
data class EtatCatalogue(
    val version: Int,
    val etat: Etat,
    val progression: Int,
    val erreur: String?
) {
    enum class Etat { OK, TELECHARGEMENT, ECHEC, EN_ATTENTE }
}
