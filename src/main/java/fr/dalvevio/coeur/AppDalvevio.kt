/*
 * Immutable app description: bundleIos may be null and playPublic defaults to false.
 */
package fr.dalvevio.coeur

data class AppDalvevio(
    val nom: String,
    val resume: String,
    val paquet: String,
    val bundleIos: String? = null,
    val playPublic: Boolean = false
)
