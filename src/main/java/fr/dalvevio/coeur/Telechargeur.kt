/*
 * The core's downloader and its SourceFichiers. telecharger writes a declared file into a folder
 * from its URL, resuming a partial copy with a Range request, asking annule between chunks and
 * reporting progress after each one. It ends by checking the size and the SHA-256, and deletes a
 * file that fails either check. Network failures stay plain IOExceptions so that a later call
 * resumes; a download that cannot succeed throws TelechargementEchoue. The companion holds the one
 * OkHttpClient that the core's HTTP callers share, with timeouts set and redirects followed.
 */
package fr.dalvevio.coeur

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Le téléchargeur du Cœur : reprise, interruption, progression, puis contrôle taille et SHA-256. */
class Telechargeur(private val http: OkHttpClient = defaut()) : SourceFichiers {

    override fun telecharger(
        fichier: Fichier,
        dossier: File,
        annule: () -> Boolean,
        progression: (Long, Long) -> Unit,
    ): File {
        dossier.mkdirs()
        val cible = File(dossier, fichier.nom)
        try {
            recevoir(fichier, cible, annule, progression)
        } catch (e: PlageRefusee) {
            // La plage n'est plus servie : le fichier partiel est abandonné, et l'on repart de zéro une fois.
            cible.delete()
            recevoir(fichier, cible, annule, progression)
        }
        if (cible.length() != fichier.taille) {
            cible.delete()
            throw TelechargementEchoue("Taille inattendue pour ${fichier.nom}.")
        }
        if (sha256(cible) != fichier.sha256) {
            cible.delete()
            throw TelechargementEchoue("Empreinte SHA-256 différente pour ${fichier.nom}.")
        }
        return cible
    }

    /** Un passage : reprend après les octets déjà sur disque s'il y en a moins que la taille déclarée. */
    private fun recevoir(
        fichier: Fichier,
        cible: File,
        annule: () -> Boolean,
        progression: (Long, Long) -> Unit,
    ) {
        val deja = if (cible.isFile) cible.length() else 0L
        val requete = Request.Builder().url(fichier.url)
            .apply { if (deja in 1 until fichier.taille) header("Range", "bytes=$deja-") }
            .build()
        http.newCall(requete).execute().use { r ->
            if (r.code == 416) throw PlageRefusee()
            if (!r.isSuccessful) {
                throw TelechargementEchoue("Téléchargement de ${fichier.nom} impossible : HTTP ${r.code}.")
            }
            // 206 : la suite du fichier partiel ; 200 : le fichier entier, réécrit depuis zéro.
            val suite = r.code == 206
            var recu = if (suite) deja else 0L
            val entree = r.body?.byteStream() ?: throw IOException("Réponse sans corps")
            FileOutputStream(cible, suite).use { sortie ->
                val tampon = ByteArray(MORCEAU)
                while (true) {
                    if (annule()) throw IOException("Téléchargement interrompu")
                    val n = entree.read(tampon)
                    if (n < 0) break
                    sortie.write(tampon, 0, n)
                    recu += n
                    progression(recu, fichier.taille)
                }
            }
        }
    }

    companion object {
        private const val MORCEAU = 64 * 1024

        private val PARTAGE: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        /** Le client HTTP partagé. */
        fun defaut(): OkHttpClient = PARTAGE

        private fun sha256(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { entree ->
                val tampon = ByteArray(MORCEAU)
                while (true) {
                    val n = entree.read(tampon)
                    if (n < 0) break
                    md.update(tampon, 0, n)
                }
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
