/*
 * Contract for an action that reports its progress chunk by chunk while suspending.
 */
package fr.dalvevio.coeur

/**
 * Exécute une action ; [surMorceau] reçoit la progression, morceau par morceau.
 */
interface Executant {
    suspend fun executer(surMorceau: (String) -> Unit)
}
