/*
 * Covers the app's self-update path and the desktop update feed. For the app, it chooses a GitHub
 * release for a channel from the releases list, evaluates it against the installed version and a
 * published SHA-256, and checks the downloaded APK's size, digest and package data before install;
 * helpers for timing, error messages, notes and sizes are also checked. For the desktop, it checks
 * version mapping, per-system file names, feed URLs, and package selection from the relay's JSON.
 * Each refusal reason is asserted as an exact French string, so changing any wording breaks these
 * tests.
 */
package fr.dalvevio.coeur

import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MiseAJourTest {
    private val sha = "AB".repeat(32)

    /**
     * Builds one release JSON with CRLF notes and turns each flag name into a true field.
     */
    private fun release(tag: String, vararg drapeaux: String, assets: String = "[]") =
        """{ "tag_name": "$tag", "body": "Nouveau\r\n\r\nAPK signé", "published_at": "2026-12-01T10:00:00Z", "assets": $assets ${drapeaux.joinToString("") { ", \"$it\": true" }} }"""

    @Test
    fun `choisit, evalue et controle une release de l'app`() {
        // Only asset 7 survives parsing; the asset with state "new" and the one with id 0 are
        // dropped.
        val apk = """[ { "id": 7, "name": "dalvevio-1.9.0.apk", "size": 1000 }, { "id": 8, "name": "dalvevio-1.9.0.apk.sha256", "state": "new" }, { "id": 0, "name": "x" } ]"""
        // The history mixes a prerelease, a draft and a blank tag with two normal releases.
        val historique = "[ ${release("v1.2.0")}, ${release("v1.10.0", "prerelease")}, ${release("v9", "draft")}, ${release(" ")}, ${release("v1.9.0", assets = apk)} ]"
        // STABLE skips the prerelease, the draft and the blank tag and returns 1.9.0, with the
        // leading "v" stripped for versionName.
        val r = MiseAJour.choisirRelease(historique, CanalApp.STABLE)!!
        assertEquals(MiseAJour.Release("v1.9.0", "1.9.0", "Nouveau\r\n\r\nAPK signé", Instant.parse("2026-12-01T10:00:00Z"),
            listOf(MiseAJour.Asset(7, "dalvevio-1.9.0.apk", 1000))), r)
        // BETA picks 1.10.0 over 1.9.0, so versions compare numerically per component rather than
        // as text.
        assertEquals("1.10.0", MiseAJour.choisirRelease(historique, CanalApp.lire(" Beta ")!!)?.versionName)
        assertEquals(r, MiseAJour.analyserRelease(release("v1.9.0", assets = apk)))
        // Parsing a single release rejects a prerelease.
        assertNull(MiseAJour.analyserRelease(release("v1.10.0", "prerelease")))
        assertNull(CanalApp.lire("nuit"))

        // Installed "1.9" counts as equal to 1.9.0.
        assertEquals(MiseAJour.Etat.AJour, MiseAJour.evaluer(r, "1.9", sha))
        // A two-character digest is treated as absent.
        assertEquals(MiseAJour.Etat.Refusee("1.9.0", "empreinte sha256 absente de la Release"), MiseAJour.evaluer(r, "1.8.9", "ab"))
        assertEquals(MiseAJour.Etat.Refusee("1.9.0", "APK dalvevio-1.9.0.apk absente de la Release"),
            MiseAJour.evaluer(r.copy(assets = emptyList()), "1.8.9", sha))
        assertEquals(MiseAJour.Etat.Refusee("1.9.0", "taille de l'APK invalide"),
            MiseAJour.evaluer(r.copy(assets = listOf(MiseAJour.Asset(7, "dalvevio-1.9.0.apk", 0))), "1.8.9", sha))
        // The Disponible version carries the lowercased digest, asset id 7 and size 1000.
        val version = (MiseAJour.evaluer(r, "1.8.9", sha) as MiseAJour.Etat.Disponible).version
        assertEquals(MiseAJour.Version("1.9.0", "v1.9.0", r.notes, 7, 1000, sha.lowercase()), version)

        // The installed versionCode passed to `controler` is 19 and the APK's is 20. The uppercase
        // certificate still matches, and versionName "1.9" is accepted for the announced 1.9.0.
        val infos = MiseAJour.InfosApk(MiseAJour.PAQUET_ATTENDU, 20, "1.9", listOf(MiseAJour.CERTIFICAT_ATTENDU.uppercase()), false)
        // Returns the refusal reason, or null when `controler` accepts.
        fun refus(taille: Long = 1000, sha: String = this.sha, i: MiseAJour.InfosApk? = infos) =
            (MiseAJour.controler(version, taille, sha, i, 19) as? MiseAJour.Controle.Refuse)?.raison
        assertNull(refus())
        // A size above TAILLE_APK_MAX fails before being compared with the announced 1000.
        assertEquals("taille du fichier invalide", refus(taille = MiseAJour.TAILLE_APK_MAX + 1))
        assertEquals("taille différente de celle annoncée", refus(taille = 999))
        assertEquals("empreinte sha256 différente", refus(sha = "cd".repeat(32)))
        assertEquals("APK illisible", refus(i = null))
        assertEquals("ce n'est pas l'app Dalvevio", refus(i = infos.copy(paquet = "fr.autre")))
        // A versionCode equal to the installed 19 is refused; it must be strictly greater.
        assertEquals("version pas plus récente que celle installée", refus(i = infos.copy(versionCode = 19)))
        assertEquals("version différente de celle annoncée", refus(i = infos.copy(versionName = "1.9.1")))
        assertEquals("signature inattendue (un seul certificat admis)", refus(i = infos.copy(plusieursSignataires = true)))
        assertEquals("certificat de signature inattendu", refus(i = infos.copy(certificats = listOf("00".repeat(32)))))
    }

    @Test
    fun `les aides de la mise a jour`() {
        // The digest is found inside surrounding text and lowercased; 65 hex characters are
        // rejected.
        assertEquals(sha.lowercase(), MiseAJour.extraireSha256("SHA256 ($sha) dalvevio-1.9.0.apk"))
        assertNull(MiseAJour.extraireSha256(sha + "0"))
        val t = Instant.parse("2026-12-16T12:00:00Z")
        // A check is due when none was ever made, when forced, when the last time is in the
        // future, or once 24 h have passed; 1439 minutes is not enough.
        assertTrue(MiseAJour.verificationDue(null, t))
        assertTrue(MiseAJour.verificationDue(t, t, forcee = true))
        assertTrue(MiseAJour.verificationDue(t.plusSeconds(1), t))
        assertFalse(MiseAJour.verificationDue(t.minus(Duration.ofMinutes(1439)), t))
        assertTrue(MiseAJour.verificationDue(t.minus(Duration.ofHours(24)), t))
        // 503 gets the unavailable message; other codes get the generic one.
        assertEquals("GitHub est indisponible (code 503) : réessaie plus tard.", MiseAJour.messageErreur(503))
        assertEquals("GitHub a répondu 418 : mise à jour non vérifiée.", MiseAJour.messageErreur(418))
        // The summary keeps the trimmed first paragraph, and blank notes give null.
        assertEquals("Nouveau", MiseAJour.resumeNouveautes(" Nouveau\r\n\r\nAPK signé : dalvevio-1.9.0.apk"))
        assertNull(MiseAJour.resumeNouveautes("  "))
        // Kilobytes round up (1 byte shows as 1 Ko, 1 048 575 bytes as 1024 Ko), and 12 477 890
        // bytes is about 11.9 MiB.
        assertEquals(listOf("0 Ko", "1 Ko", "1024 Ko", "11,9 Mo"), listOf(0L, 1, 1_048_575, 12_477_890).map(MiseAJour::tailleLisible))
    }

    @Test
    fun `la mise a jour du bureau`() {
        assertEquals("3.4.1", MiseAJourBureau.versionBureau(" 02.04.01 "))
        // Surrounding spaces are tolerated, but a non-numeric suffix yields null.
        assertNull(MiseAJourBureau.versionBureau("1.2.3-beta"))
        val mac = MiseAJourBureau.Systeme.MAC_ARM64
        val win = MiseAJourBureau.Systeme.WINDOWS_X64
        // On mac the install is a .dmg and the update a .zip, while Windows uses one file for
        // both.
        assertEquals("Dalvevio-2.2.3-mac-arm64.dmg", MiseAJourBureau.nomInstallation("2.2.3", mac))
        assertEquals("Dalvevio-2.2.3-mac-arm64.zip", MiseAJourBureau.nomMiseAJour("2.2.3", mac))
        assertEquals(MiseAJourBureau.nomInstallation("2.2.3", win), MiseAJourBureau.nomMiseAJour("2.2.3", win))
        // Repeated trailing slashes are collapsed. BETA maps to "essai" and STABLE to "normal",
        // and the system goes into the query.
        assertEquals("https://r/dalvevio/bureau/maj?canal=essai&systeme=mac-arm64",
            MiseAJourBureau.urlFlux("https://r//", MiseAJourBureau.Canal.de(CanalApp.BETA), mac))
        assertEquals("https://r/dalvevio/bureau/maj?canal=normal&systeme=windows-x64",
            MiseAJourBureau.urlFlux("https://r", MiseAJourBureau.Canal.de(CanalApp.STABLE), win))
        assertEquals("https://r/dalvevio/bureau/fichiers/f.zip", MiseAJourBureau.urlFichier("https://r/", "f.zip"))

        // Builds a feed whose version may be JSON null and whose file list starts with a
        // non-object that must be skipped.
        fun flux(version: String?, nom: String = "Dalvevio-2.3.0-mac-arm64.zip", sha: String = this.sha, taille: Long = 9) =
            """{ "version": ${version?.let { "\"$it\"" }}, "versionMinimale": "2.2.5", "preversion": true, "notes": "n",
              "fichiers": [ 1, { "nom": "$nom", "sha256": "$sha", "taille": $taille } ] }"""
        // versionMinimale 2.2.5 is above the installed 2.2.3, so the package is marked imposee,
        // and its digest is lowercased.
        assertEquals(MiseAJourBureau.Verdict.Disponible(MiseAJourBureau.Paquet("2.3.0", "Dalvevio-2.3.0-mac-arm64.zip", 9,
            sha.lowercase(), preversion = true, imposee = true, notes = "n")), MiseAJourBureau.choisir(flux("2.3.0"), mac, "2.2.3"))
        // A null version or one equal to the installed version is up to date, even when the listed
        // file name does not match.
        assertEquals(MiseAJourBureau.Verdict.AJour, MiseAJourBureau.choisir(flux(null), mac, "2.2.3"))
        assertEquals(MiseAJourBureau.Verdict.AJour, MiseAJourBureau.choisir(flux("2.2.3", nom = "x"), mac, "2.2.3"))
        // Without a Windows .msi entry the feed is invalid, and the message names the expected
        // file.
        assertEquals(MiseAJourBureau.Verdict.Invalide("fichier Dalvevio-2.3.0-windows-x64.msi absent du flux"),
            MiseAJourBureau.choisir(flux("2.3.0"), win, "2.2.3"))
        assertEquals(MiseAJourBureau.Verdict.Invalide("empreinte de Dalvevio-2.3.0-mac-arm64.zip absente du flux"),
            MiseAJourBureau.choisir(flux("2.3.0", sha = "ab"), mac, "2.2.3"))
        assertEquals(MiseAJourBureau.Verdict.Invalide("taille de Dalvevio-2.3.0-mac-arm64.zip invalide"),
            MiseAJourBureau.choisir(flux("2.3.0", taille = 0), mac, "2.2.3"))
        // A top-level array is not a feed object.
        assertEquals(MiseAJourBureau.Verdict.Invalide("réponse du relais illisible"), MiseAJourBureau.choisir("[]", mac, "2.2.3"))
    }
}
