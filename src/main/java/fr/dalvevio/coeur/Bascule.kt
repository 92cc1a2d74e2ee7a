/*
 * Applies a target catalogue to the models folder without ever putting a variant online while it
 * is missing files. appliquer first restores leftovers from earlier runs. It then downloads the
 * missing files of the wanted variants into candidat-<version>, checks their sizes and tries each
 * affected variant there. Only after that does it swap the files in through the moteurLibre
 * callback, reporting every step through etat and returning Appliquee, EnAttente or Echec.
 * basculer parks each live file in ancien-<version> before moving the new one in, and undoes every
 * move if saving the active catalogue fails. reprendre and recuperer restore files left in an
 * ancien folder and drop other candidat folders, so an interrupted run resumes from its own
 * candidat.
 */
package fr.dalvevio.coeur

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * LA BASCULE : appliquer un catalogue cible sans jamais laisser en ligne
 * une variante qui manque de fichiers.
 *
 * L'ordre des operations :
 *   1. telecharger les fichiers manquants dans candidat-<version>/ (etat
 *      "telechargement", avec progression en octets, ou "en attente" avec
 *      sa raison) ;
 *   2. verifier la taille de chaque fichier telecharge ;
 *   3. essayer chaque variante touchee par les nouveaux fichiers ;
 *   4. SEULEMENT si l'essai reussit : sous [moteurLibre], basculer les
 *      fichiers (l'ancien part dans ancien-<version>/) et enregistrer le
 *      catalogue actif ;
 *   5. supprimer ancien/ puis candidat/.
 *
 * Tout echec pendant la bascule remet l'ancien modele en place. Aucune
 * erreur reseau n'efface le candidat : il sert de point de reprise.
 */
class Bascule(
    private val source: SourceFichiers,
    /** Essai d'une variante dans le candidat, jamais sous le verrou de bascule. */
    private val essai: suspend (Variante, File) -> Boolean,
) {
    /**
     * @param cible catalogue a appliquer.
     * @param voulues ids des variantes a preparer.
     * @param dossierModeles dossier des fichiers actifs.
     * @param conditions etat du reseau consulte avant et pendant le
     *   telechargement ; [batterieMin] garde le seuil configure.
     * @param moteurLibre execute la bascule sous le verrou et indique si
     *   elle a pu etre executee maintenant.
     * @param etat emission d'etat.
     * @param enregistrer enregistre le catalogue actif.
     */
    suspend fun appliquer(
        cible: Catalogue,
        actif: Catalogue,
        voulues: Set<String>,
        dossierModeles: File,
        conditions: () -> ConditionsReseau,
        batterieMin: Int?,
        moteurLibre: suspend (suspend () -> Unit) -> Boolean,
        annule: () -> Boolean,
        etat: (EtatCatalogue) -> Unit,
        enregistrer: () -> Boolean,
    ): IssueBascule {
        // Both folder names carry the target version, so a later call for the same version finds
        // the same candidat and resumes it, while recuperer deletes candidat folders of every
        // other version.
        val candidat = File(dossierModeles, "candidat-${cible.version}")
        val ancien = File(dossierModeles, "ancien-${cible.version}")
        // Every failure path goes through here, so it always emits an ECHEC state at 0 percent
        // carrying the same message it returns.
        fun echec(message: String): IssueBascule {
            signaler(etat, cible, EtatCatalogue.Etat.ECHEC, 0, message)
            return IssueBascule.Echec(message)
        }
        try {
            val vouluesListees = cible.variantes.filter { it.id in voulues }
            // Files are deduplicated by name across the wanted variants; when two variants share a
            // file, only the first entry listed is kept.
            val fichiersVoulus = vouluesListees
                .flatMap { it.fichiers }
                .distinctBy { it.nom }
            // Each name must resolve directly inside both candidat and the models folder, so a
            // single bad name fails the whole call before anything on disk changes.
            if (fichiersVoulus.any {
                    dans(candidat, it.nom) == null || dans(dossierModeles, it.nom) == null
                }
            ) {
                return echec("Nom de fichier invalide.")
            }
            // This runs before any presence check, so files parked in an older ancien folder are
            // back in the models folder and can count as present.
            withContext(Dispatchers.IO) { recuperer(dossierModeles, actif, candidat) }

            // A file is skipped only when the active catalogue lists it with the same size and
            // sha256 and the live copy has that size; every other file must come from candidat.
            val fichiers = fichiersVoulus
                .filterNot { present(it, actif, dossierModeles) }
            // The total is floored at 1 so pourcent never divides by zero; with no new files,
            // total is 1 and acquis stays 0.
            val total = fichiers.sumOf { it.taille }.coerceAtLeast(1L)
            var acquis = 0L
            // Files already complete in candidat from an interrupted run count as acquired, so
            // progress resumes where it stopped: 300 of 1000 bytes already there gives 30 percent.
            fichiers.filter { verifier(candidat, it) }.forEach { acquis += it.taille }

            val manquants = fichiers.filterNot { verifier(candidat, it) }
            if (manquants.isNotEmpty()) {
                // Conditions are checked once before any download starts; a non-null reason
                // returns EnAttente with the current percentage and leaves candidat as it is.
                val bloquant = Conditions.raison(conditions(), batterieMin)
                if (bloquant != null) {
                    signaler(etat, cible, EtatCatalogue.Etat.EN_ATTENTE, pourcent(total, acquis))
                    return IssueBascule.EnAttente(bloquant)
                }

                var dernier = pourcent(total, acquis)
                signaler(etat, cible, EtatCatalogue.Etat.TELECHARGEMENT, dernier)
                // Les mesures d'etat + reseau restent bornees a 1 Hz.
                var dernierControle: Long? = null
                var raisonPause: String? = null
                // This is the downloader's stop check. Conditions are re-read at most once per
                // second, but annule is polled on every call. The last reason stays in raisonPause
                // so the catch block can tell a pause from a real error.
                val arreter = {
                    val maintenant = System.nanoTime()
                    val precedent = dernierControle
                    if (precedent == null || maintenant - precedent >= 1_000_000_000L) {
                        dernierControle = maintenant
                        raisonPause = Conditions.raison(conditions(), batterieMin)
                    }
                    annule() || raisonPause != null
                }
                try {
                    for (fichier in manquants) {
                        withContext(Dispatchers.IO) {
                            // Received bytes are clamped to the declared size, and a state is
                            // emitted only when the whole percentage changes: total 2000, acquis
                            // 1000 and recu 15 give 50, with no new signal.
                            source.telecharger(fichier, candidat, arreter) { recu, _ ->
                                val progression = pourcent(total, acquis + minOf(recu, fichier.taille))
                                if (progression != dernier) {
                                    dernier = progression
                                    signaler(
                                        etat, cible, EtatCatalogue.Etat.TELECHARGEMENT,
                                        progression,
                                    )
                                }
                            }
                        }
                        // A download that returns normally but leaves the wrong size fails the
                        // call; the file stays in candidat.
                        if (!verifier(candidat, fichier)) {
                            return echec("Fichier téléchargé incomplet.")
                        }
                        acquis += fichier.taille
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so coroutine cancellation is never turned into a
                    // state or a result.
                    throw e
                } catch (exc: Exception) {
                    // If neither annule nor a pause reason explains the exception,
                    // TelechargementEchoue and any non-IO exception become failures, while an
                    // IOException becomes a wait for the network. In every case, candidat keeps
                    // what was already fetched.
                    if (!annule() && raisonPause == null) {
                        if (exc is TelechargementEchoue) {
                            return echec(exc.message ?: "Téléchargement impossible.")
                        }
                        if (exc !is IOException) return echec("Erreur inattendue pendant le téléchargement.")
                        signaler(etat, cible, EtatCatalogue.Etat.EN_ATTENTE, pourcent(total, acquis))
                        return IssueBascule.EnAttente(RESEAU_INDISPONIBLE)
                    }
                    signaler(
                        etat, cible, EtatCatalogue.Etat.EN_ATTENTE,
                        pourcent(total, acquis),
                    )
                    // A pause from conditions reports its own reason; an interruption through
                    // annule reports the generic one.
                    return IssueBascule.EnAttente(raisonPause ?: "Téléchargement interrompu")
                }
            }

            signaler(etat, cible, EtatCatalogue.Etat.TELECHARGEMENT, 100)
            // Essai de chaque variante qui contient un nouveau fichier.
            val aEssayer = vouluesListees
                .filter { variante -> variante.fichiers.any { f -> fichiers.any { it.nom == f.nom } } }
            for (variante in aEssayer) {
                // Fills candidat with the variant's other files from the models folder, so the
                // trial sees the complete variant.
                withContext(Dispatchers.IO) { completer(variante, candidat, dossierModeles) }
                // The first failed trial stops everything before any live file moves.
                if (!essai(variante, candidat)) {
                    return echec("Essai raté : l'ancien modèle reste.")
                }
            }

            var issue: IssueBascule? = null
            // moteurLibre reports whether the block ran now; the block sets issue only as a side
            // effect, so issue stays null if it never ran.
            val execute = try {
                moteurLibre {
                    issue = basculer(fichiers, dossierModeles, candidat, ancien, enregistrer)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (exception: Exception) {
                // An exception thrown after basculer returned Appliquee is swallowed and treated
                // as executed, since files and catalogue are already switched; any other exception
                // reaches the outer catch.
                if (issue != IssueBascule.Appliquee) throw exception
                // Apres le basculement, une erreur ne doit jamais annuler
                // la transaction.
                true
            }
            if (!execute) {
                // Everything is already downloaded and tried, so the wait is reported at 100
                // percent and candidat is kept for the next call.
                signaler(etat, cible, EtatCatalogue.Etat.EN_ATTENTE, 100)
                return IssueBascule.EnAttente(MOTEUR_OCCUPE)
            }

            // An executed block that left issue null ends in the else branch as a failure.
            return when (val resultat = issue) {
                IssueBascule.Appliquee -> {
                    signaler(etat, cible, EtatCatalogue.Etat.OK, 100)
                    resultat
                }
                is IssueBascule.Echec -> echec(resultat.message)
                else -> echec("Bascule non exécutée.")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error, including one rethrown from moteurLibre, becomes a failure;
            // candidat is not deleted on this path.
            return echec("Bascule impossible : l'ancien modèle reste.")
        }
    }

    /**
     * Only existence and size are checked here; the content hash is not compared.
     */
    private fun verifier(candidat: File, fichier: Fichier): Boolean {
        val f = File(candidat, fichier.nom)
        return f.isFile && f.length() == fichier.taille
    }

    private fun signaler(
        etat: (EtatCatalogue) -> Unit,
        cible: Catalogue,
        e: EtatCatalogue.Etat,
        progression: Int,
        message: String? = null,
    ) = etat(EtatCatalogue(cible.version, e, progression, message))

    /**
     * Integer division truncates toward zero, so 999 of 1000 bytes gives 99 percent, and the
     * result is clamped to 0..100.
     */
    private fun pourcent(total: Long, octets: Long): Int =
        ((octets * 100) / total).toInt().coerceIn(0, 100)

    /**
     * For each new file, an existing live entry, checked without following links, is moved into
     * ancien, and then the candidat file is moved into place. poses records what was placed.
     * Saving the active catalogue comes last, so a refusal rolls everything back.
     */
    private fun basculer(
        nouveaux: List<Fichier>,
        modeles: File,
        candidat: File,
        ancien: File,
        enregistrerActif: () -> Boolean,
    ): IssueBascule {
        val poses = mutableListOf<Fichier>()
        try {
            for (fichier in nouveaux) {
                val destination = File(modeles, fichier.nom)
                if (Files.exists(destination.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    ancien.mkdirs()
                    deplacer(destination, File(ancien, fichier.nom))
                }
                deplacer(File(candidat, fichier.nom), destination)
                poses += fichier
            }
            // L'enregistrement du catalogue actif vient en dernier.
            if (!enregistrerActif()) throw IOException("Enregistrement du catalogue refusé.")
        } catch (e: Exception) {
            // Rollback walks the files in reverse order, moving placed files back into candidat
            // and restoring originals from ancien; each move sits in runCatching so one failure
            // does not stop the rest.
            nouveaux.reversed().forEach { fichier ->
                val destination = File(modeles, fichier.nom)
                if (fichier in poses) {
                    runCatching { deplacer(destination, File(candidat, fichier.nom)) }
                }
                val reference = File(ancien, fichier.nom)
                if (reference.exists()) runCatching { deplacer(reference, destination) }
            }
            // File.delete removes ancien only when it is empty, so originals that could not be
            // restored stay there for reprendre.
            ancien.delete()
            return IssueBascule.Echec("Bascule défaite : l'ancien modèle reste.")
        }
        // Ces nettoyages ne doivent jamais transformer un commit deja
        // fait en faux echec.
        runCatching { supprimer(ancien) }
        runCatching { supprimer(candidat) }
        return IssueBascule.Appliquee
    }

    companion object {
        const val MOTEUR_OCCUPE = "En attente de la fin des demandes en cours"
        const val RESEAU_INDISPONIBLE = "Réseau indisponible"
        /**
         * ANCIEN captures the digits of an ancien-<version> folder name; NOM limits file names to
         * letters, digits, dot, underscore and hyphen.
         */
        private val ANCIEN = Regex("^ancien-([0-9]+)$")
        private val NOM = Regex("^[A-Za-z0-9._-]+$")

        private fun present(fichier: Fichier, actif: Catalogue, dossierModeles: File): Boolean {
            val connu = actif.fichier(fichier.nom) ?: return false
            val canonique = File(dossierModeles, fichier.nom)
            return connu.taille == fichier.taille && connu.sha256 == fichier.sha256 &&
                canonique.isFile && canonique.length() == fichier.taille
        }

        /**
         * Returns null for names outside NOM, for "." or "..", or when the canonical parent
         * differs from the canonical folder, such as a name that is a link resolving elsewhere.
         */
        internal fun dans(dossier: File, nom: String): File? {
            if (!nom.matches(NOM) || nom == "." || nom == "..") return null
            val fichier = File(dossier, nom)
            return fichier.takeIf { it.canonicalFile.parentFile == dossier.canonicalFile }
        }

        /** Remet en place les fichiers restes dans un dossier ancien-<version>. */
        fun reprendre(modeles: File, actif: Catalogue) {
            // A null listing does nothing, and each entry runs in its own runCatching, so one
            // failing folder does not stop the others.
            modeles.listFiles()?.forEach { ancien ->
                runCatching {
                    val version = ANCIEN.matchEntire(ancien.name)?.groupValues?.get(1)
                        ?: return@runCatching
                    // Un lien symbolique nomme `ancien-*` n'est ni lu ni suivi.
                    if (Files.isSymbolicLink(ancien.toPath()) || !ancien.isDirectory) {
                        return@runCatching
                    }
                    var ancienIncomplet = false
                    // When the version equals the active catalogue's, its save already happened,
                    // and basculer does that only after every file is in place, so the folder is
                    // just deleted.
                    if (version != actif.version.toString()) {
                        val candidat = File(modeles, "candidat-$version")
                        ancien.listFiles().orEmpty().forEach {
                            val cible = dans(modeles, it.name)
                            if (cible == null || Files.isSymbolicLink(it.toPath())) {
                                ancienIncomplet = true
                                return@forEach
                            }
                            // Le fichier en place est mis de cote dans candidat/
                            // avant la restauration.
                            if (cible.isFile && !Files.isSymbolicLink(cible.toPath())) {
                                runCatching {
                                    candidat.mkdirs()
                                    deplacer(cible, File(candidat, it.name))
                                }
                            }
                            // A failed restore marks the folder incomplete, so it is kept.
                            val recupere = runCatching { deplacer(it, cible) }
                            if (recupere.isFailure) ancienIncomplet = true
                        }
                    }
                    // Un dossier incomplet n'est supprime que s'il est vide.
                    if (ancienIncomplet) {
                        ancien.delete()
                    } else {
                        supprimer(ancien)
                    }
                }
            }
        }

        /**
         * Keeps only the garde candidat folder; other candidat-* directories are deleted, and
         * links and plain files are skipped.
         */
        private fun recuperer(modeles: File, actif: Catalogue, garde: File) {
            reprendre(modeles, actif)
            modeles.listFiles().orEmpty().forEach { nouveau ->
                if (Files.isSymbolicLink(nouveau.toPath()) || !nouveau.isDirectory) return@forEach
                if (nouveau.name.startsWith("candidat-") && nouveau.name != garde.name) supprimer(nouveau)
            }
        }

        /** Complete le candidat avec les fichiers deja presents dans les modeles. */
        private fun completer(
            variante: Variante,
            candidat: File,
            modeles: File,
        ) {
            // Files already in candidat with the right size are skipped; a file missing from the
            // models folder is left missing.
            for (fichier in variante.fichiers) {
                val cible = File(candidat, fichier.nom)
                if (cible.isFile && cible.length() == fichier.taille) continue
                val source = File(modeles, fichier.nom)
                if (source.isFile) {
                    // An existing wrong-size file is removed first, because createLink fails when
                    // the target already exists.
                    Files.deleteIfExists(cible.toPath())
                    try {
                        Files.createLink(cible.toPath(), source.toPath())
                    } catch (e: Exception) {
                        // Sans lien physique possible, le fichier est copie.
                        Files.copy(source.toPath(), cible.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        }

        /**
         * Tries an atomic replacing move and falls back to a plain replacing move when the file
         * system refuses atomic moves.
         */
        private fun deplacer(de: File, vers: File) {
            try {
                Files.move(
                    de.toPath(),
                    vers.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(de.toPath(), vers.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }

        /**
         * Deletes recursively without following links, so a link is removed itself, never its
         * target's contents; a missing path returns quietly.
         */
        internal fun supprimer(f: File) {
            val chemin = f.toPath()
            if (!Files.exists(chemin, LinkOption.NOFOLLOW_LINKS)) return
            if (Files.isDirectory(chemin, LinkOption.NOFOLLOW_LINKS)) {
                // Les enfants sont supprimes avant leur dossier.
                Files.newDirectoryStream(chemin).use { enfants ->
                    enfants.forEach { supprimer(it.toFile()) }
                }
            }
            Files.deleteIfExists(chemin)
        }
    }
}
