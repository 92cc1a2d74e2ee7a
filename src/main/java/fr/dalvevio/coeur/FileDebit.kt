/*
 * Per-Origine token-bucket rate limiting, where each synchronized prendre call refills lazily from
 * elapsed time, then spends one token.
 */
package fr.dalvevio.coeur

/**
 * Contrôle de débit par seau à jetons, par ORIGINE : [capacite] demandes à la volée,
 * puis [parMinute] entretenues.
 */
class FileDebit(private val capacite: Int = 20, private val parMinute: Int = 30) {

    private class Seau(var jetons: Double, var maj: Long)

    private val seaux = mutableMapOf<Origine, Seau>()

    /** `true` si une demande de cette [Origine] est admise à l'instant [maintenant] (en ms). */
    @Synchronized
    fun prendre(o: Origine, maintenant: Long): Boolean {
        /**
         * A first call for an origin starts with a full bucket.
         */
        val s = seaux.getOrPut(o) { Seau(capacite.toDouble(), maintenant) }
        /**
         * With parMinute 30, 2,000 ms elapsed refills 2000*30/60000 = 1.0 token, capped at
         * capacite.
         */
        val recomplete = (maintenant - s.maj) * parMinute / 60_000.0
        s.jetons = (s.jetons + recomplete).coerceAtMost(capacite.toDouble())
        s.maj = maintenant
        if (s.jetons < 1.0) return false
        s.jetons -= 1.0
        return true
    }
}
