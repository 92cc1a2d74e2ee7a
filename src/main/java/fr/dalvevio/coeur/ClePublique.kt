/*
 * Holds a signing key that compares by content and prints without its bytes.
 */
package fr.dalvevio.coeur

/**
 * Une clé publique Ed25519 : l'id de clé et les octets du matériel public.
 */
data class ClePublique(val id: String, val octets: ByteArray) {
    /**
     * Arrays compare by reference in a generated data class, so content is compared explicitly.
     */
    override fun equals(other: Any?): Boolean =
        other is ClePublique && id == other.id && octets.contentEquals(other.octets)
    override fun hashCode(): Int = 31 * id.hashCode() + octets.contentHashCode()
    override fun toString(): String = "ClePublique($id)"
}
