/*
 * Runs Bascule.appliquer end to end against a MockWebServer that serves three random 100 000-byte
 * files. Before each call, tests fill three mutable collections the dispatcher reads. codes forces
 * one HTTP status per file, once. faux serves a file's bytes reversed so its hash fails. coupes
 * drops the connection during a file's body, once. The target catalogue, version 2, lists two
 * variants that share commun.bin. Each test then checks the returned IssueBascule, the files left
 * in the models folder and the last reported EtatCatalogue.
 */
package fr.dalvevio.coeur

import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

class BasculeTest {
    /**
     * Seeding Random with the name's hash gives the same content for a given name on every run.
     */
    private val contenus = listOf("commun.bin", "a.bin", "b.bin").associateWith { Random(it.hashCode()).nextBytes(100_000) }
    private val coupes = mutableSetOf<String>()
    private val faux = mutableSetOf<String>()
    private val codes = mutableMapOf<String, Int>()
    private val serveur = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val nom = request.path!!.removePrefix("/")
                // remove makes a forced status apply to one request only; the next request for
                // that file is served normally.
                codes.remove(nom)?.let { return MockResponse().setResponseCode(it) }
                val octets = contenus.getValue(nom).let { if (nom in faux) it.reversedArray() else it }
                // Reads the start offset from a "bytes=N-" header. With N above 0 the reply is 206
                // carrying bytes N to the end; otherwise it is 200 with the whole file.
                val debut = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                return MockResponse().setResponseCode(if (debut > 0) 206 else 200)
                    .setBody(Buffer().write(octets, debut, octets.size - debut))
                    .apply { if (coupes.remove(nom)) socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY }
            }
        }
    }
    private val modeles = Files.createTempDirectory("modeles").toFile()
    /**
     * Sizes and hashes come from the actual content, and the base points at the mock server, so a
     * download is valid unless a test tampers with it.
     */
    private val cible = Catalogue.lire(
        """{ "version": 2, "base": "${serveur.url("/")}",
          "fichiers": { ${contenus.entries.joinToString { (n, b) -> "\"$n\": { \"taille\": ${b.size}, \"sha256\": \"${MiseAJour.sha256Hex(b)}\" }" }} },
          "variantes": [
            { "id": "v1", "famille": "t", "niveau": "LEGER", "roles": ["TEXTE"], "fichiers": ["commun.bin", "a.bin"] },
            { "id": "v2", "famille": "t", "niveau": "STANDARD", "roles": ["TEXTE"], "fichiers": ["commun.bin", "b.bin"] } ] }""",
    )
    private val etats = mutableListOf<EtatCatalogue>()
    private val essayees = mutableListOf<String>()
    private var enregistre = false

    @AfterTest
    fun fermer() {
        serveur.shutdown()
        modeles.deleteRecursively()
    }

    private fun appliquer(
        moteurLibre: Boolean = true,
        enregistrer: Boolean = true,
        conditions: ConditionsReseau = ConditionsReseau(wifi = true, branche = true, batterie = 80),
    ): IssueBascule = runBlocking {
        // The trial callback records each variant it is given. It succeeds when every declared
        // file in the folder has its declared size.
        Bascule(Telechargeur()) { v, dossier ->
            essayees += v.id
            v.fichiers.all { File(dossier, it.nom).length() == it.taille }
        }.appliquer(
            cible, Catalogue(1, emptyList()), setOf("v1", "v2"), modeles, { conditions }, 20,
            { bloc -> if (moteurLibre) bloc(); moteurLibre }, { false }, { etats += it },
            { enregistre = true; enregistrer },
        )
    }

    /**
     * A live model file sits directly in the models folder, outside any candidat or ancien folder.
     */
    private fun vivant(nom: String) = File(modeles, nom)

    @Test
    fun `applique le catalogue en telechargeant, essaie, bascule et enregistre`() {
        assertEquals(IssueBascule.Appliquee, appliquer())
        contenus.forEach { (nom, octets) -> assertContentEquals(octets, vivant(nom).readBytes()) }
        // commun.bin is listed by both variants, yet only three requests are expected for the
        // three distinct files.
        assertEquals(3, serveur.requestCount) // le fichier commun n'est téléchargé qu'une fois
        assertTrue(enregistre)
        assertEquals(listOf("v1", "v2"), essayees)
        // The staging folders are named after the target version 2, and none is expected to remain
        // after success.
        assertFalse(vivant("candidat-2").exists() || vivant("ancien-2").exists())
        assertEquals(EtatCatalogue.Etat.TELECHARGEMENT, etats.first().etat)
        assertEquals(EtatCatalogue(2, EtatCatalogue.Etat.OK, 100, null), etats.last())
    }

    @Test
    fun `un telechargement coupe attend le reseau puis reprend par une plage`() {
        coupes += "a.bin"
        // With a.bin cut mid-body, the run waits for the network instead of failing. The partial
        // bytes stay in candidat-2 for the next attempt.
        assertEquals(IssueBascule.EnAttente(Bascule.RESEAU_INDISPONIBLE), appliquer())
        assertEquals(EtatCatalogue.Etat.EN_ATTENTE, etats.last().etat)
        val partiel = File(modeles, "candidat-2/a.bin").length()
        assertTrue(partiel in 1 until 100_000)
        val avant = serveur.requestCount
        // Draining the recorded requests lets the later takeRequest calls see only the second run.
        repeat(avant) { serveur.takeRequest() }

        assertEquals(IssueBascule.Appliquee, appliquer())
        val reprises = (avant until serveur.requestCount).map { serveur.takeRequest() }
        // The resumed request starts exactly at the length of the partial file kept on disk.
        assertEquals("bytes=$partiel-", reprises.single { it.path == "/a.bin" }.getHeader("Range"))
        assertContentEquals(contenus["a.bin"], vivant("a.bin").readBytes())
    }

    @Test
    fun `une empreinte fausse echoue sans toucher aux modeles`() {
        vivant("a.bin").writeText("ancien")
        faux += "b.bin"
        // The reversed b.bin fails the SHA-256 check, and the downloader's message comes back
        // unchanged inside Echec.
        assertEquals(IssueBascule.Echec("Empreinte SHA-256 différente pour b.bin."), appliquer())
        assertEquals("ancien", vivant("a.bin").readText())
        // The live a.bin is untouched. candidat-2 is kept, but the rejected b.bin has been deleted
        // from it.
        assertEquals(setOf("a.bin", "candidat-2"), modeles.list()!!.toSet())
        assertFalse(File(modeles, "candidat-2/b.bin").exists())
        assertEquals(EtatCatalogue.Etat.ECHEC, etats.last().etat)
    }

    @Test
    fun `un enregistrement refuse defait la bascule`() {
        vivant("a.bin").writeText("ancien")
        // When registration returns false the swap is undone. The old a.bin comes back, and the
        // new files and ancien-2 are gone.
        assertEquals(IssueBascule.Echec("Bascule défaite : l'ancien modèle reste."), appliquer(enregistrer = false))
        assertEquals("ancien", vivant("a.bin").readText())
        assertFalse(vivant("commun.bin").exists() || vivant("b.bin").exists() || vivant("ancien-2").exists())
    }

    @Test
    fun `un moteur occupe fait attendre en gardant le candidat`() {
        // With the engine busy, nothing is swapped or registered, but the candidate is complete at
        // 100 %. The second run therefore needs no new request, and the count stays at 3.
        assertEquals(IssueBascule.EnAttente(Bascule.MOTEUR_OCCUPE), appliquer(moteurLibre = false))
        assertFalse(enregistre || vivant("a.bin").exists())
        assertEquals(EtatCatalogue(2, EtatCatalogue.Etat.EN_ATTENTE, 100, null), etats.last())
        assertEquals(IssueBascule.Appliquee, appliquer())
        assertEquals(3, serveur.requestCount)
    }

    @Test
    fun `une plage refusee repart de zero et un fichier absent echoue`() {
        // A 7-byte partial file makes the first request ask for "bytes=7-". The forced 416 then
        // makes the downloader delete the partial and retry without a Range header.
        File(modeles, "candidat-2").mkdirs()
        File(modeles, "candidat-2/a.bin").writeText("partiel")
        codes["a.bin"] = 416
        assertEquals(IssueBascule.Appliquee, appliquer())
        val requetes = (1..serveur.requestCount).map { serveur.takeRequest() }.filter { it.path == "/a.bin" }
        assertEquals(listOf("bytes=7-", null), requetes.map { it.getHeader("Range") })
        assertContentEquals(contenus["a.bin"], vivant("a.bin").readBytes())

        codes["b.bin"] = 404
        // A 404 cannot succeed, so the run ends in Echec rather than waiting.
        assertEquals(IssueBascule.Echec("Téléchargement de b.bin impossible : HTTP 404."), appliquer())
    }

    @Test
    fun `les conditions de transfert font attendre avant tout telechargement`() {
        // Missing Wi-Fi is expected to be reported here, while 5 % battery and no mains power are
        // not. Battery 15 against threshold 20 also waits. Neither case sends a request.
        assertEquals(IssueBascule.EnAttente("En attente du Wi-Fi"), appliquer(conditions = ConditionsReseau(false, false, 5)))
        assertEquals(IssueBascule.EnAttente("Batterie sous 20 %"), appliquer(conditions = ConditionsReseau(true, true, 15)))
        assertEquals(0, serveur.requestCount)
        assertEquals("En attente du secteur", Conditions.raison(ConditionsReseau(true, false, 90), null))
        // A battery of -1 is allowed, and a battery equal to the threshold passes.
        assertTrue(Conditions.permis(ConditionsReseau(true, true, -1), 20))
        assertTrue(Conditions.permis(ConditionsReseau(true, true, 20), 20))
    }

    @Test
    fun `reprendre remet en place les fichiers d'une bascule interrompue`() {
        vivant("a.bin").writeText("nouveau")
        File(modeles, "ancien-3").mkdirs()
        File(modeles, "ancien-3/a.bin").writeText("ancien")
        File(modeles, "ancien-2").mkdirs()
        File(modeles, "ancien-2/b.bin").writeText("perime")
        // Restarting against version 2 puts ancien-3's a.bin back live and moves the live
        // "nouveau" file into candidat-3. It deletes ancien-2 and its stale file.
        Bascule.reprendre(modeles, Catalogue(2, emptyList()))
        assertEquals("ancien", vivant("a.bin").readText())
        assertEquals("nouveau", File(modeles, "candidat-3/a.bin").readText())
        assertEquals(setOf("a.bin", "candidat-3"), modeles.list()!!.toSet())
    }
}
