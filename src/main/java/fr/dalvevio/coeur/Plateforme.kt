package fr.dalvevio.coeur

/** Un système auquel le fournisseur diffuse des builds. */
enum class Plateforme { ANDROID, MAC, WINDOWS, LINUX, IOS }
