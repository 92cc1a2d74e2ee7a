/*
 * Checks the usage ledger, a map from CleConso (package, origin, day) to Cumul counters. `ajouter`
 * merges entries, `purger` drops old days, and `parApp`, `parOrigine`, `total` and `distantDuJour`
 * aggregate the ledger for display and for the daily remote quota. The file also covers the JSON
 * round trip with its tolerant reading, French number formatting, and the euro savings that
 * Economies computes for local runs. Keys are built relative to one fixed day, so age limits read
 * as day counts.
 */
package fr.dalvevio.coeur

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConsommationTest {
    private val jour = LocalDate.of(2026, 12, 16)
    /**
     * `joursAvant` moves the key's day back from the fixed day.
     */
    private fun cle(paquet: String, origine: Origine, joursAvant: Long = 0) = CleConso(paquet, origine, jour.minusDays(joursAvant))

    @Test
    fun `comptabilise l'usage par app, par origine et contre le quota`() {
        // The estimate flags itself as estimated and counts 603 input and 4 output for 10
        // characters in, one image and 10 characters out.
        val usage = Consommation.estimer(texteEntree = 10, images = 1, texteSortie = 10)
        assertEquals(Usage(603, 4, true), usage)
        var r = Consommation.ajouter(emptyMap(), cle("a", Origine.IA_PROD), Cumul(1, usage.entree, usage.sortie, estimees = 1))
        r = Consommation.ajouter(r, cle("a", Origine.IA_PROD), Cumul(1, 97, 46))
        r = Consommation.ajouter(r, cle("a", Origine.LOCAL), Cumul(2, 10, 10, cache = 1))
        r = Consommation.ajouter(r, cle("b", Origine.COMMUNAUTE, 1), Cumul(1, 5, 5))
        r = Consommation.ajouter(r, cle("b", Origine.IA_DEV, 90), Cumul(1, 5, 5))

        // The two IA_PROD entries merge field by field: 603+97 = 700 input, 4+46 = 50 output, 2
        // requests, and the one estimated entry stays counted.
        assertEquals(Cumul(2, 700, 50, estimees = 1), r[cle("a", Origine.IA_PROD)])
        // The 90-day-old entry is purged while the 1-day-old one stays.
        assertEquals(r - cle("b", Origine.IA_DEV, 90), Consommation.purger(r, jour))
        // Only today's entries count, so app b, whose entries are older, does not appear.
        assertEquals(mapOf("a" to mapOf(Origine.IA_PROD to Cumul(2, 700, 50, 1), Origine.LOCAL to Cumul(2, 10, 10, cache = 1))),
            Consommation.parApp(r, jour))
        // Starting from yesterday brings in b's COMMUNAUTE entry but not its 90-day-old IA_DEV
        // entry.
        val parOrigine = Consommation.parOrigine(r, jour.minusDays(1))
        assertEquals(setOf(Origine.IA_PROD, Origine.LOCAL, Origine.COMMUNAUTE), parOrigine.keys)
        // Summing the three origins gives 2+2+1 = 5 requests, 700+10+5 = 715 input and 50+10+5 =
        // 65 output, plus 1 estimated and 1 cached.
        assertEquals(Cumul(5, 715, 65, 1, 1), Consommation.total(parOrigine))
        // Today's remote use for app a is 700+50 = 750; the LOCAL entry is left out.
        assertEquals(750, Consommation.distantDuJour(r, "a", jour))
        // The quota is reached once use is at or above it (750 against 750), not at 751, and a
        // quota of 0 is never reached.
        assertTrue(Consommation.quotaAtteint(r, "a", jour, 750))
        assertFalse(Consommation.quotaAtteint(r, "a", jour, 751))
        assertFalse(Consommation.quotaAtteint(r, "a", jour, 0))
        assertEquals(r, Consommation.lire(Consommation.ecrire(r)))
    }

    @Test
    fun `la lecture ignore les entrees illisibles`() {
        // Only the first entry is valid, and its "d" becomes the request count. The others fail on
        // an unknown origin, a non-ISO date, a blank package or not being an object.
        val json = """[ { "p": "a", "o": "LOCAL", "j": "2026-12-16", "d": 3 }, { "p": "a", "o": "CLOUD", "j": "2026-12-16" },
            { "p": "a", "o": "LOCAL", "j": "16/12/2026" }, { "p": " ", "o": "LOCAL", "j": "2026-12-16" }, 4 ]"""
        assertEquals(mapOf(cle("a", Origine.LOCAL) to Cumul(demandes = 3)), Consommation.lire(json))
        // A JSON object instead of an array yields an empty map.
        assertEquals(emptyMap(), Consommation.lire("{}"))
        assertEquals(emptyMap(), Consommation.lire(null))
    }

    @Test
    fun `les volumes s'ecrivent a la francaise`() {
        // Values below 1000 stay plain; above that, one decimal appears after a comma and a
        // trailing ",0" is dropped.
        assertEquals(listOf("999", "4,2 k", "4 k", "1,3 M", "2 M"), listOf(999L, 4_200, 4_000, 1_300_000, 2_000_000).map(Consommation::abrege))
        // A Cumul with zero requests reads as none, even when it has tokens.
        assertEquals("aucune demande", Consommation.resume(Cumul(entree = 5)))
        assertEquals("1 demande", Consommation.resume(Cumul(1)))
        // 3 800 + 400 gives 4,2 k, and the "≈" appears because one entry was estimated.
        assertEquals("7 demandes (dont 2 du cache) · ≈ 4,2 k jetons (3,8 k entrée, 400 sortie)",
            Consommation.resume(Cumul(7, 3_800, 400, estimees = 1, cache = 2)))
    }

    @Test
    fun `les economies du local en euros`() {
        // 10 000 tokens give 1.495 €, and negative counts give zero.
        assertEquals(1.495, Economies.euros(10_000), 1e-9)
        assertEquals(0.0, Economies.euros(-5))
        var r = Consommation.ajouter(emptyMap(), cle("a", Origine.LOCAL), Cumul(1, 60_000, 40_000))
        r = Consommation.ajouter(r, cle("b", Origine.LOCAL, 29), Cumul(1, 10, 0, estimees = 1))
        r = Consommation.ajouter(r, cle("b", Origine.LOCAL, 30), Cumul(1, 10, 0))
        r = Consommation.ajouter(r, cle("b", Origine.IA_PROD), Cumul(1, 10, 0))
        val aujourdhui = Economies.aujourdhui(r, jour)
        // Today covers only a's local entry: 60 000 + 40 000 = 100 000 tokens, worth 14.95 €. The
        // IA_PROD entry is not counted.
        assertEquals(Triple(1, 100_000L, false), Triple(aujourdhui.demandes, aujourdhui.jetons, aujourdhui.approx))
        assertEquals(14.95, aujourdhui.euros, 1e-9)
        val trente = Economies.trenteJours(r, jour)
        // Thirty days includes the 29-day-old estimated entry but not the 30-day-old one, giving 2
        // requests and 100 010 tokens.
        assertEquals(2 to 100_010L, trente.demandes to trente.jetons)
        // The estimated entry marks the total approximate, hence the "≈" prefix.
        assertEquals("≈ 14,95 €", Economies.format(trente))
        // Counting from the given day on keeps only today's exact entry, so there is no "≈".
        assertEquals("14,95 €", Economies.format(Economies.depuis(r, jour)))
        // Amounts under one cent show as "< 0,01 €", and zero shows "0 €" even when flagged
        // approximate.
        assertEquals("< 0,01 €", Economies.format(Economie(1, 10, Economies.euros(10), true)))
        assertEquals("0 €", Economies.format(Economie(0, 0, 0.0, true)))
    }
}
