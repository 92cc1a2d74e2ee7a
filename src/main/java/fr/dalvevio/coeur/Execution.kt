/*
 * Three choices for where actions run: automatic, forced local, or forced remote.
 */
package fr.dalvevio.coeur

/**
 * Où s'exécutent les actions.
 *
 * -  [AUTO]   : choix automatique.
 * -  [LOCAL]  : forcer l'exécution locale.
 * -  [DISTANT]: forcer l'exécution distante.
 */
enum class Execution {
    AUTO,
    LOCAL,
    DISTANT,
}
