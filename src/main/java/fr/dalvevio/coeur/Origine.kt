/*
 * Lists where an answer can come from, with the remote contract it follows and a short label for
 * the user.
 */
package fr.dalvevio.coeur

/** Origine d'une réponse. */
enum class Origine {
    LOCAL,   // modèle sur le téléphone
    IA_PROD, // serveur texte
    IA_DEV,  // serveur photo
    COMMUNAUTE, // son contrat distant est celui d'IA_PROD
    ;

    /** Contrat distant : la communauté partage celui d'IA_PROD. */
    val contrat: Origine get() = if (this == COMMUNAUTE) IA_PROD else this

    /** Libellé court pour l'usager (pied de réponse, etc.). */
    val libelle: String
        get() =
            when (this) {
                // This when has no else branch, so adding a constant without a label here fails to
                // compile.
                LOCAL -> "téléphone"
                IA_PROD -> "serveur (texte)"
                IA_DEV -> "serveur (photo)"
                COMMUNAUTE -> "communauté"
            }
}
