/*
 * Exception carrying one of the Codes constants and a message meant for the user.
 */
package fr.dalvevio.coeur

/** Erreur typée du Cœur : [code] est l'un des [Codes], le message s'adresse à l'usager. */
class ErreurDalvevio(
    val code: String,
    message: String,
) : Exception(message)
