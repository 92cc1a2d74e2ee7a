/*
 * Recommends a phone usage mode from memory figures and derives its limits. recommande first
 * rounds total memory up to a nominal tier, then tests the ECONOME conditions before the
 * CONTRIBUTEUR ones, so a small or low-free-memory phone never contributes.
 */
package fr.dalvevio.coeur

/**
 * Politique d'usage du téléphone.
 */
enum class ModeTelephone {
    ECONOME,
    EQUILIBRE,
    CONTRIBUTEUR;

    /** Plus grand niveau servi, ou null s'il n'y a pas de plafond. */
    val plafond: Niveau?
        get() = if (this == ECONOME) Niveau.LEGER else null

    val prefereCommunaute: Boolean
        get() = this == ECONOME

    /** Le téléphone sert-il les autres, ou n'écoute-t-il que ? */
    val peutServir: Boolean
        get() = this != ECONOME

    companion object {
        const val GO = 1_000_000_000L

        /** Paliers de RAM nominale, en Go. */
        private val TAILLES = listOf(1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64)

        /**
         * Recommandation à partir de la mémoire totale et de la mémoire libre du téléphone.
         */
        fun recommande(memoire: Long, libre: Long, servir: Boolean = true): ModeTelephone {
            // Example: 7.5e9 bytes rounds up to the 8 tier; above 64 GB the truncated quotient is
            // used.
            val go = memoireNominale(memoire)
            return when {
                go < 6 || libre < 5 * GO -> ECONOME
                servir && go >= 8 && libre >= 10 * GO -> CONTRIBUTEUR
                else -> EQUILIBRE
            }
        }

        /** Taille de RAM nominale (en Go) : plus petit palier couvrant la mémoire totale de l'appareil. */
        fun memoireNominale(octets: Long): Int =
            TAILLES.firstOrNull { it * GO >= octets } ?: (octets / GO).toInt()

        /**
         * Exact, case-sensitive name match; null or unknown names give null.
         */
        fun lire(nom: String?): ModeTelephone? = entries.find { it.name == nom }
    }
}
