/*
 * Represents the outcome of fetching the signed catalogue as a closed set of cases.
 */
package fr.dalvevio.coeur

/**
 * Résultat de la récupération du catalogue signé.
 *
 * [Recu] porte l'enveloppe et le canal, l'un et l'autre éventuellement nuls ;
 * [Erreur] porte le message d'erreur.
 */
sealed interface RetourCatalogue {
    /**
     * Either field may be null even on success.
     */
    data class Recu(
        val enveloppe: EnveloppeSignee?,
        val canal: CanalApp?,
    ) : RetourCatalogue
    data class Erreur(val message: String) : RetourCatalogue
}
