/*
 * Exception that records why a remote call failed, whether it failed before any token arrived, and
 * an optional retry delay in milliseconds.
 */
package fr.dalvevio.coeur

/**
 * Échec côté distant, avec son genre et un éventuel délai avant de réessayer.
 */
class EchecDistant(
    val genre: Genre,
    /** true = l'échec est survenu avant le premier jeton reçu. */
    val avantPremierJeton: Boolean,
    /** Délai conseillé avant de réessayer, en millisecondes, si connu. */
    val reessayerApresMs: Long? = null,
    message: String,
) : Exception(message) {
    enum class Genre { INDISPONIBLE, CLE_REVOQUEE, LIMITE, REFUSE }
}
