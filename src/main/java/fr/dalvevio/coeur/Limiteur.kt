/*
 * Rate-limits calls per key with a sliding window: each accepted call stores its timestamp, and
 * timestamps that have aged out are dropped before the remaining ones are counted.
 */
package fr.dalvevio.coeur

/**
 * Fenêtre glissante par paquet : au plus `parMinute` passages dans les
 * `fenetreMs` dernières millisecondes. L'horloge est passée en paramètre :
 * la logique reste testable pour elle-même.
 */
class Limiteur(
    private val fenetreMs: Long = 60_000L,
) {
    private val traces = HashMap<String, ArrayDeque<Long>>()

    @Synchronized
    fun accepter(paquet: String, parMinute: Int, maintenant: Long): Boolean {
        val t = traces.getOrPut(paquet) { ArrayDeque() }
        // A timestamp exactly fenetreMs old has already expired, so with 60000 ms a call at 0
        // frees its slot at 60000.
        while (t.isNotEmpty() && maintenant - t.first() >= fenetreMs) t.removeFirst()
        if (t.size >= parMinute) return false
        t.addLast(maintenant)
        return true
    }
}
