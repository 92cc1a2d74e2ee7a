/*
 * Puts app names into the form they are compared in: trimmed, accents removed, lower case, so
 * that "Écrits" sorts between "Dépenses" and "Fiches".
 */
package fr.dalvevio.coeur

import java.text.Normalizer
import java.util.Locale

/** Les applications Dalvevio, telles qu'elles sont listées. */
object AppsDalvevio {
    private val DIACRITIQUES = Regex("\\p{Mn}+")

    /** Forme de comparaison d'un nom : sans espaces autour, sans accents, en minuscules. */
    fun normaliser(nom: String): String =
        DIACRITIQUES.replace(Normalizer.normalize(nom.trim(), Normalizer.Form.NFD), "")
            .lowercase(Locale.ROOT)
}
