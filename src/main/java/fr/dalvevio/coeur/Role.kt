/*
 * Closed set of model roles; declaration order fixes each ordinal.
 */
package fr.dalvevio.coeur

/** Rôles des modèles. */
enum class Role {
    TEXTE,
    VISION,
    AUDIO,
}
