/*
 * Checks the activity journal built from Trace records: adding entries, one-line descriptions,
 * summaries per app and per local level, the short French age wording, and the JSON round trip.
 * The four traces are folded through Activite.ajouter into one journal that all three tests read.
 * Each trace leaves a different optional part empty: t2 has no tokens and no level, t3 has no
 * origin and carries an error code, and t4 has both a level and a code. Together they reach each
 * branch of the line formatting.
 */
package fr.dalvevio.coeur

import kotlin.test.Test
import kotlin.test.assertEquals

class ActiviteTest {
    private val t1 = Trace("fr.a", "Régularisation", 1_000, 1_900, Origine.LOCAL, 3_000, 600, null, Niveau.LEGER)
    private val t2 = Trace("fr.b", "Réécriture", 2_000, 2_000, Origine.IA_PROD, 0, 0, null, null)
    private val t3 = Trace("fr.a", "Résumé", 3_000, 500, null, 0, 0, Codes.OCCUPE, null)
    private val t4 = Trace("fr.a", "Note", 4_000, 100, Origine.LOCAL, 10, 0, Codes.INTERROMPU, Niveau.STANDARD)
    /**
     * Folding from an empty list passes t1 to t4 through ajouter in that order; the first
     * assertion expects the newest entry first.
     */
    private val journal = listOf(t1, t2, t3, t4).fold(emptyList<Trace>(), Activite::ajouter)

    @Test
    fun `le journal se lit en lignes et se resume par app et par niveau`() {
        assertEquals(listOf(t4, t3, t2, t1), journal)
        assertEquals("Chatbot · Régularisation · téléphone (léger) · 1,9 s · 3,6 k jetons", Activite.ligne(t1, "Chatbot"))
        assertEquals("Réécriture · serveur (texte) · 2 s", Activite.ligne(t2, null))
        assertEquals("Résumé · 500 ms · erreur OCCUPE", Activite.ligne(t3, null))

        val apps = Activite.parApp(journal)
        // Worked numbers for fr.a (t1, t3, t4): 3 calls, mean duration (1900 + 500 + 100) / 3 =
        // 833 after integer division, tokens 3000 + 600 + 10 + 0 = 3610. Both t3 and t4 carry a
        // code, yet the expected error count is 1.
        assertEquals(ResumeApp("fr.a", 3, mapOf(Origine.LOCAL to 2, null to 1), 1, 833, 3_610), apps.first())
        assertEquals(listOf("fr.a", "fr.b"), apps.map { it.paquet })
        assertEquals("3 demandes · 833 ms en moyenne · 3,6 k jetons · 1 erreur", Activite.ligneApp(apps.first()))
        assertEquals("1 demande · 2 s en moyenne", Activite.ligneApp(apps.last()))
        val niveaux = Activite.parNiveau(journal)
        // t4 has level STANDARD, yet only LEGER is expected here, built from t1 alone: 1 call,
        // 1900 ms, 600 + 3000 = 3600 tokens.
        assertEquals(mapOf(Niveau.LEGER to ResumeNiveau(1, 1_900, 3_600)), niveaux)
        assertEquals("1 demande · 1,9 s en moyenne · 3,6 k jetons", Activite.ligneNiveau(niveaux.getValue(Niveau.LEGER)))

        assertEquals(listOf(t4, t3), Activite.dernieres(journal.reversed(), 2))
        assertEquals(mapOf("fr.a" to t4, "fr.b" to t2), Activite.derniereServie(journal))
        assertEquals(listOf("LFM3 léger", "serveur (texte)", "sans réponse", "téléphone"),
            listOf(t1, t2, t3, t4.copy(niveau = null)).map(Activite::modele))
        assertEquals("communauté", Origine.COMMUNAUTE.libelle)
    }

    @Test
    fun `l'age d'une trace en francais court`() {
        // Each offset is the distance from time 0. A negative offset and 59 999 ms both read as
        // just now. 120 000 ms is 2 min, 7 200 000 ms is 2 h, 100 000 000 ms (about 27.8 h) reads
        // as yesterday, and 200 000 000 ms (about 55.6 h) as 2 days.
        assertEquals(listOf("à l'instant", "à l'instant", "il y a 2 min", "il y a 2 h", "hier", "il y a 2 j"),
            listOf(-5_000L, 59_999, 120_000, 7_200_000, 100_000_000, 200_000_000).map { Activite.ilYa(0, it) })
    }

    @Test
    fun `le journal persiste en JSON, borne et tolerant`() {
        assertEquals(journal, Activite.lire(Activite.ecrire(journal)))
        // Sixty more entries pushed through ajouter leave the journal at exactly TAILLE entries.
        assertEquals(Activite.TAILLE, (1..60).fold(journal) { j, i -> Activite.ajouter(j, t1.copy(debut = i.toLong())) }.size)
        // Lenient reading. An origin name that matches no Origine, and an empty level, both read
        // as null. The entry with an empty package is dropped, and so is the bare number 3.
        assertEquals(listOf(Trace("p", "", 0, 0, null, 0, 0, null, null)),
            Activite.lire("""[ { "p": "p", "o": "CLOUD", "n": "" }, { "p": "" }, 3 ]"""))
        // Text that does not parse yields an empty journal instead of an exception.
        assertEquals(emptyList(), Activite.lire("{"))
    }
}
