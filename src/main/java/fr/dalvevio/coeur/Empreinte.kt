/*
 * Derives a device fingerprint by hashing a fixed salt plus the platform identifier. Android and
 * iOS share one derivation, and valide checks a string's shape only.
 */
package fr.dalvevio.coeur

import java.security.MessageDigest

object Empreinte {
    private const val SEL = "dalvevio-appareil"

    /** Empreinte d'appareil : 32 caractères hexadécimaux. */
    private val FORME = Regex("[0-9a-f]{32}")

    fun android(androidId: String): String = calculer(androidId)
    fun ios(identifierForVendor: String): String = calculer(identifierForVendor)

    fun valide(s: String): Boolean = FORME.matches(s)

    private fun calculer(id: String): String {
        val brut = MessageDigest.getInstance("SHA-256")
            .digest((SEL + id).toByteArray(Charsets.UTF_8))
        // Keeps the first 16 of the 32 SHA-256 bytes, each as two lowercase hex digits, giving
        // exactly the 32 characters that FORME accepts.
        return brut.take(16).joinToString("") { "%02x".format(it) }
    }
}
