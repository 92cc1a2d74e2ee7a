/*
 * Holds the string codes that report why a request cannot be served. Callers compare against these
 * constants, so each value must stay unique and unchanged.
 */
package fr.dalvevio.coeur

/**
 * Codes d'impossibilité — constantes partagées.
 * Centraliser évite qu'un code naisse en double puis diverge.
 */
object Codes {
    /**
     * Each value equals its own name, so a code read back as text matches its constant directly.
     */
    const val DALVEVIO_ABSENT = "DALVEVIO_ABSENT"
    const val NON_AUTORISE = "NON_AUTORISE"
    const val MODELE_ABSENT = "MODELE_ABSENT"
    const val EN_TELECHARGEMENT = "EN_TELECHARGEMENT"
    const val DISTANT_INTERDIT = "DISTANT_INTERDIT"
    const val DISTANT_INDISPONIBLE = "DISTANT_INDISPONIBLE"
    const val OCCUPE = "OCCUPE"
    const val INTERROMPU = "INTERROMPU"
    const val INVALIDE = "INVALIDE"
    /** Repli générique. */
    const val ERREUR = "ERREUR"
    const val ACCES_REQUIS = "ACCES_REQUIS"
    const val ACCES_EN_ATTENTE = "ACCES_EN_ATTENTE"
    const val ACCES_REFUSE = "ACCES_REFUSE"
    const val COMPTE_REQUIS = "COMPTE_REQUIS"

    const val LIMITE_ATTEINTE = "LIMITE_ATTEINTE"
}
