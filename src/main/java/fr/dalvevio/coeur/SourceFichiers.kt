package fr.dalvevio.coeur

import java.io.File

/** Source des fichiers déclarés. */
interface SourceFichiers {
    /**
     * Télécharge [fichier] dans [dossier] et rend le fichier obtenu.
     */
    fun telecharger(
        fichier: Fichier,
        dossier: File,
        annule: () -> Boolean = { false },
        progression: (Long, Long) -> Unit = { _, _ -> },
    ): File
}
