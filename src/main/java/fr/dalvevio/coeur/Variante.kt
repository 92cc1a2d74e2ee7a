/*
 * Holds one variant's level, roles and files, with a total size derived from the files.
 */
package fr.dalvevio.coeur

/** Une variante. */
data class Variante(
    val id: String,
    val famille: String,
    val niveau: Niveau,
    val roles: Set<Role>,
    val fichiers: List<Fichier>,
    val appMin: String? = null,
) {
    /**
     * Recomputed on every read by summing each file's taille, so an empty file list gives zero.
     */
    val taille: Long get() = fichiers.sumOf { it.taille }
}
