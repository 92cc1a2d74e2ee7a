/*
 * Either carries a valid Catalogue, or a refusal's Raison and message.
 */
package fr.dalvevio.coeur

sealed interface VerdictCatalogue {
    data class Valide(val catalogue: Catalogue) : VerdictCatalogue
    data class Refuse(val raison: Raison, val message: String) : VerdictCatalogue
}
