package fr.dalvevio.coeur

/** L'[origine] effective, et si l'on a dû se REPLIER. */
data class Fin(val origine: Origine, val repliEffectue: Boolean)
