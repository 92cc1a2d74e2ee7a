/*
 * Keeps the active signed catalogue and an optional proposed one as JSON files in one folder.
 * Reads turn any failure into null; writes go through a temporary file and then a rename.
 */
package fr.dalvevio.coeur

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import org.json.JSONObject

/**
 * Dépôt des catalogues signés : l'actif, et un éventuel proposé.
 *
 * Écriture atomique (.tmp + sync + rename) : un crash ne laisse jamais un
 * catalogue à moitié écrit.
 */
class DepotCatalogue(private val dossier: File) {

    private val actif = File(dossier, "catalogue-actif.json")
    private val propose = File(dossier, "catalogue-propose.json")

    fun lire(): EnveloppeSignee? = lire(actif)
    fun ecrire(env: EnveloppeSignee) = ecrire(actif, env)

    fun lireProposee(): EnveloppeSignee? = lire(propose)
    fun ecrireProposee(env: EnveloppeSignee) = ecrire(propose, env)
    fun effacerProposee() { propose.delete() }

    /**
     * A missing file, an oversized file, or any exception while reading or parsing all give null.
     */
    private fun lire(f: File): EnveloppeSignee? = try {
        if (!f.isFile || f.length() > 1_048_576) null // plafond de taille : 1 Mio
        else EnveloppeSignee.lire(f.readText(Charsets.UTF_8))
    } catch (_: Exception) {
        null
    }

    private fun ecrire(f: File, env: EnveloppeSignee) {
        // Creates the folder on the first write so that the temporary file can be opened.
        dossier.mkdirs()
        val texte = JSONObject()
            .put("catalogue", env.catalogue)
            .put("signature", env.signature)
            .put("cle", env.cle)
            .toString()
        // The temporary file sits in the same folder, so the rename stays on one file system.
        val tmp = File(dossier, f.name + ".tmp")
        try {
            FileOutputStream(tmp).use {
                it.write(texte.toByteArray(Charsets.UTF_8))
                // Forces the bytes to disk before the rename, so the file moved into place is
                // complete.
                it.fd.sync()
            }
            // Bascule atomique si le FS le permet.
            try {
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback still replaces any existing catalogue, but without the atomic
                // guarantee.
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            tmp.delete() // no-op si le rename a réussi
        }
    }
}
