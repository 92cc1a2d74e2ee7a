package fr.dalvevio.coeur

/**
 * Ce que le Cœur sait de lui-même : sa version minimale et la version de l'application.
 */
data class Contexte(
    val versionMinimale: Int,
    val versionApp: String,
)
