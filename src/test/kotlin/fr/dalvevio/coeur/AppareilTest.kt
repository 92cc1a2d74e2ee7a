/*
 * Checks the device side: the device fingerprint, the device report that bounds and scrubs its
 * fields before it emits JSON, and the phone mode recommended from memory size. Each test builds
 * its own values and shares no state. The report test feeds deliberately bad input into every
 * field. It then checks both the filtered app list and the JSON object built from the report.
 */
package fr.dalvevio.coeur

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppareilTest {
    @Test
    fun `l'empreinte d'appareil`() {
        // Pins the exact output for a fixed identifier, so any change to the fingerprint
        // computation fails here.
        assertEquals("d363c9eba0e876bdcb65d14b48563dff", Empreinte.android("9774d56d682e549c"))
        // The same identifier is expected to give the same fingerprint on both platforms.
        assertEquals(Empreinte.android("id"), Empreinte.ios("id"))
        assertTrue(Empreinte.valide(Empreinte.ios("id")))
        // Upper-case hex is rejected by valide even though the lower-case form of the same digits
        // is accepted.
        assertFalse(Empreinte.valide("D363C9EBA0E876BDCB65D14B48563DFF"))
    }

    @Test
    fun `le rapport d'appareil borne et nettoie ses champs`() {
        // Bad input in every form: negative requests, tokens above JETONS_MAX, a duplicate "fr.a",
        // the package names "app" and "1com.app", an SDK of only punctuation. Thirty more apps
        // push the list past APPS_MAX.
        val apps = listOf(
            UsageApp("fr.a", "1.2 beta!", -5, RapportAppareil.JETONS_MAX + 1),
            UsageApp("fr.a", null, 1, 1), UsageApp("app", null, 1, 1), UsageApp("1com.app", null, 1, 1), UsageApp("fr.b", "!!", 2, 3),
        ) + (1..30).map { UsageApp("fr.x$it", null, 1, 1) }
        val rapport = RapportAppareil(
            Empreinte.android("id"), Plateforme.ANDROID, "Sam<sung>", "M".repeat(50), "1.9.0", "14", CanalApp.BETA,
            EtatCatalogue(12, EtatCatalogue.Etat.ECHEC, 150, "échec de /data/x ~/y https://h/z !"),
            listOf("LFM3"), batterie = 101, branche = true, wifi = false, pause = null, apps = apps,
        )
        val valides = rapport.appsValides()
        assertEquals(RapportAppareil.APPS_MAX, valides.size)
        // The first fr.a is kept, with its SDK stripped to "1.2beta", requests clamped to 0 and
        // tokens to JETONS_MAX. The duplicate, "app" and "1com.app" are not among the first two.
        // fr.b follows, its "!!" SDK read as null.
        assertEquals(listOf(UsageApp("fr.a", "1.2beta", 0, RapportAppareil.JETONS_MAX), UsageApp("fr.b", null, 2, 3)), valides.take(2))

        val j = rapport.json()
        assertEquals("android", j.getString("plateforme"))
        assertEquals("Samsung", j.getString("marque"))
        assertEquals(RapportAppareil.MODELE_MAX, j.getString("modele").length)
        assertEquals("beta", j.getString("canal"))
        // Progress 150 is clamped to 100. Each path and URL in the error text becomes an ellipsis,
        // and the trailing "!" is dropped.
        assertEquals(mapOf("version" to 12, "etat" to "ECHEC", "progression" to 100, "erreur" to "échec de … … … "),
            j.getJSONObject("catalogue").toMap())
        // A battery value of 101 is outside the accepted range and is written as -1.
        assertEquals(-1, j.getInt("batterie"))
        assertTrue(j.isNull("pause"))
        assertEquals(RapportAppareil.APPS_MAX, j.getJSONArray("apps").length())
        assertTrue(j.getJSONArray("apps").getJSONObject(1).isNull("sdk"))
    }

    @Test
    fun `le mode du telephone selon sa memoire`() {
        val go = ModeTelephone.GO
        // 7 500 000 000 bytes of memory with 10 GO free gives CONTRIBUTEUR. Passing servir = false
        // lowers the same phone to EQUILIBRE. Less memory, or free space just under 5 GO, gives
        // ECONOME.
        assertEquals(ModeTelephone.CONTRIBUTEUR, ModeTelephone.recommande(7_500_000_000, 10 * go))
        assertEquals(ModeTelephone.EQUILIBRE, ModeTelephone.recommande(7_500_000_000, 10 * go, servir = false))
        assertEquals(ModeTelephone.EQUILIBRE, ModeTelephone.recommande(5_500_000_000, 10 * go))
        assertEquals(ModeTelephone.ECONOME, ModeTelephone.recommande(4 * go, 10 * go))
        assertEquals(ModeTelephone.ECONOME, ModeTelephone.recommande(16 * go, 5 * go - 1))
        // Nominal memory rounds 7 500 000 000 bytes up to 8. Exact multiples of GO keep their
        // count: 64 and 70.
        assertEquals(listOf(8, 64, 70), listOf(7_500_000_000, 64 * go, 70 * go).map(ModeTelephone::memoireNominale))
        assertEquals(ModeTelephone.ECONOME, ModeTelephone.lire("ECONOME"))
        // lire matches the constant name exactly, so the lower-case spelling gives null.
        assertNull(ModeTelephone.lire("econome"))
        assertEquals(Niveau.LEGER, ModeTelephone.ECONOME.plafond)
        assertNull(ModeTelephone.EQUILIBRE.plafond)
        assertFalse(ModeTelephone.ECONOME.peutServir)
        assertTrue(ModeTelephone.CONTRIBUTEUR.peutServir)
    }
}
