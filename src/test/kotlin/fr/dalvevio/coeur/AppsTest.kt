/*
 * Checks two things: the order of the app list, and the text form of an access refusal.
 */
package fr.dalvevio.coeur

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AppsTest {
    @Test
    fun `les apps installees d'abord, puis par nom sans accents, puis par paquet`() {
        fun ligne(nom: String, paquet: String, installee: Boolean) = LigneApp(nom, "", paquet, installee, false)
        val lignes = listOf(ligne("Fiches", "fr.f", false), ligne(" Écrits", "fr.e", false), ligne("Zoo", "fr.z", true),
            ligne("dépenses", "fr.d", false), ligne("Dépenses", "fr.c", false))
        // Each comparator wraps the one it defers to; installation is compared first, then the
        // normalised name, then the package. "Dépenses" and "dépenses" normalise equal, so the
        // package puts fr.c before fr.d.
        val ordre = ComparateurPaquetApres(ComparateurNomApres(ComparateurInstallee()))
        assertEquals(listOf("fr.z", "fr.c", "fr.d", "fr.e", "fr.f"), lignes.sortedWith(ordre).map { it.paquet })
        assertEquals("ecrits", AppsDalvevio.normaliser("  Écrits "))
    }

    @Test
    fun `un refus se code et se decode avec son code`() {
        val message = RefusAcces.encoder(Codes.ACCES_REFUSE, "a:b")
        assertEquals("DALVEVIO:ACCES_REFUSE:a:b", message)
        assertEquals(Codes.ACCES_REFUSE to "a:b", RefusAcces.decoder(message))
        // An empty detail after the code still decodes, giving an empty string.
        assertEquals(Codes.LIMITE_ATTEINTE to "", RefusAcces.decoder("DALVEVIO:LIMITE_ATTEINTE:"))
        // Rejected forms: an empty code, no separator after the code, a foreign prefix, and null.
        for (fautif in listOf("DALVEVIO::x", "DALVEVIO:CODE", "ERREUR:x:y", null)) assertNull(RefusAcces.decoder(fautif))
    }
}
