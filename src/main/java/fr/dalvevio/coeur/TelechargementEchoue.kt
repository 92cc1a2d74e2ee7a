/*
 * The IOException a download throws when it cannot succeed, as opposed to a network failure that
 * a later attempt may resume. Its message is shown to the user.
 */
package fr.dalvevio.coeur

import java.io.IOException

/** Téléchargement sans issue : le message dit pourquoi, à l'usager. */
class TelechargementEchoue(message: String) : IOException(message)
