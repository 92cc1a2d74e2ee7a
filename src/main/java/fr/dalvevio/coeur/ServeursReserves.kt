/*
 * Decides whether a user belongs to the reserved allow list. GitHub handles are compared in plain,
 * trimmed and lowercased form, while Google addresses are compared by a normalised SHA-256 digest.
 */
package fr.dalvevio.coeur

import java.security.MessageDigest

/**
 * Liste blanche des serveurs « réservés ».
 *
 * Les identités GitHub sont comparées en clair ; les adresses Google le sont
 * par leur empreinte SHA-256.
 */
object ServeursReserves {
    private val GITHUB = setOf("membre-alpha", "membre-beta")

    // SHA-256 des adresses Google réservées (sans espaces, en minuscules).
    private val GOOGLE = setOf(
        "a3fc2549566ed16e341e81fea6dd9976f71a9095f81c5cf3e8d9eb9d86af839e",
    )

    /**
     * Trims and lowercases the address before hashing, so spacing or case variants of one address
     * give the same 64-character lowercase hex string.
     */
    fun empreinte(adresse: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(adresse.trim().lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Vrai si l'un des identifiants appartient à la liste blanche. */
    fun autorise(
        github: String?,
        google: String?,
        empreintesGoogle: Set<String> = GOOGLE,
    ): Boolean {
        if (github != null && github.trim().lowercase() in GITHUB) return true
        // Blank addresses are rejected before hashing, and callers may pass another digest set.
        if (google != null && google.isNotBlank() && empreinte(google) in empreintesGoogle) return true
        return false
    }
}
