/*
 * Reads a channel name into STABLE or BETA after trimming and ignoring case, so " Beta " gives
 * BETA; null or unknown text gives null.
 */
package fr.dalvevio.coeur

/**
 * Seules deux valeurs nommées existent : stable et beta. Une valeur inconnue est un échec explicite
 * (`null`) — jamais une bascule silencieuse vers un canal.
 */
enum class CanalApp(val json: String) {
    STABLE("stable"),
    BETA("beta");

    companion object {
        fun lire(valeur: String?): CanalApp? {
            val nettoyee = valeur?.trim() ?: return null
            return entries.firstOrNull { it.json.equals(nettoyee, true) }
        }
    }
}
