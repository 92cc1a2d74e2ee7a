/*
 * One app's usage line in the device report: package name, SDK version, request and token counts.
 */
package fr.dalvevio.coeur

/** L'usage d'une application, tel qu'il figure dans le rapport d'appareil. */
data class UsageApp(
    val paquet: String,
    val sdk: String?,
    val requetes: Int,
    val jetons: Long,
)
