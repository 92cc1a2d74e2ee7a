/*
 * One journal entry of a model call: who asked, what kind of call, when and for how long, where
 * the answer came from, the tokens in and out, the error code if any and the local level.
 */
package fr.dalvevio.coeur

/** Une trace d'appel : l'app, le type, le début, la durée, l'origine, les jetons, le code et le niveau. */
data class Trace(
    val paquet: String,
    val type: String,
    val debut: Long,
    val dureeMs: Long,
    /** Nulle pour un appel resté sans réponse. */
    val origine: Origine?,
    val entree: Long,
    val sortie: Long,
    /** Code d'erreur (l'un des [Codes]), nul si l'appel a réussi. */
    val code: String?,
    /** Niveau du modèle local, s'il a servi. */
    val niveau: Niveau?,
)
