/*
 * Result of a switch: applied, pending with a reason, or failed with a message.
 */
package fr.dalvevio.coeur

/** Issue d'une bascule : appliquée, en attente, ou en échec. */
sealed interface IssueBascule {
    data object Appliquee : IssueBascule
    data class EnAttente(val raison: String) : IssueBascule
    data class Echec(val message: String) : IssueBascule
}
