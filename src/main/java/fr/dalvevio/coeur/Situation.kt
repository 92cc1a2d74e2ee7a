/*
 * Holds the facts that decide between local and remote execution. localInsuffisant folds them into
 * one verdict, and a null niveauLocal never disqualifies the local model on level alone.
 */
package fr.dalvevio.coeur

/** Données servant à choisir entre exécution locale et distante. */
data class Situation(
    val execution: Execution,
    val confidentiel: Boolean,
    val localPret: Boolean,
    /** Téléchargement du modèle local déjà lancé mais pas encore installé. */
    val localEnTelechargement: Boolean,
    val niveauDemande: Niveau,
    /** Niveau du modèle local s'il est installé, nul sinon. */
    val niveauLocal: Niveau?,
    val jetons: Int,
    /** Serveur joignable, nul sinon. */
    val serveur: Origine?,
    /** Vrai si ce serveur admet le transfert de cette demande. */
    val distantAutorise: Boolean,
    /** Préférence distant de l'utilisateur. */
    val prefereDistant: Boolean = false,
) {
    /** Le local est-il disqualifié (préférence distante, absent, trop de jetons ou niveau trop faible) ? */
    val localInsuffisant: Boolean
        get() = prefereDistant || !localPret || jetons > LIMITE_LOCALE_JETONS ||
            (niveauLocal != null && niveauDemande > niveauLocal)

    /**
     * For example, 5000 jetons exceeds this 4096 ceiling, so localInsuffisant is true even when
     * the local model is ready and of a sufficient level.
     */
    companion object {
        /** Nombre de jetons au-delà duquel le modèle local est écarté. */
        const val LIMITE_LOCALE_JETONS = 4096
    }
}
