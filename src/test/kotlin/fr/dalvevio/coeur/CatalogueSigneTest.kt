/*
 * Checks signed catalogues. ClesCatalogue reads the public keys, and CatalogueSigne verifies an
 * envelope and either returns a Valide catalogue or refuses it with a Raison. CatalogueActif
 * stores a valid proposal in a DepotCatalogue until adopter switches to it. A fresh Ed25519 key
 * pair is made for each test instance. json() builds a catalogue text in which each parameter can
 * break exactly one check. signer() signs exactly that text with Bouncy Castle, so changing any
 * byte afterwards breaks the signature.
 */
package fr.dalvevio.coeur

import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class CatalogueSigneTest {
    private val privee = Ed25519PrivateKeyParameters(SecureRandom())
    /**
     * Of the three entries only k1 is expected to survive; the others have a key that is too short
     * and an empty id.
     */
    private val cles = ClesCatalogue.lire(
        """{ "cles": [ { "id": "k1", "publique": "${Base64.getEncoder().encodeToString(privee.generatePublicKey().encoded)}" },
            { "id": "courte", "publique": "AAAA" }, { "id": "", "publique": "${"A".repeat(43)}=" } ] }""",
    )
    /**
     * versionMinimale 10 and app version 1.4.0 decide the VERSION_TROP_BASSE and INCOMPATIBLE
     * cases.
     */
    private val contexte = Contexte(versionMinimale = 10, versionApp = "1.4.0")
    /**
     * The base pins a 40-character revision; a branch name in its place is refused with REVISION.
     */
    private val base = "https://huggingface.co/LiquidAI/LFM3/resolve/${"0123456789".repeat(4)}/"
    private val sha = "ab".repeat(32)

    private fun json(version: Int = 11, base: String = this.base, nom: String = "m.gguf", taille: Long = 5, sha: String = this.sha, appMin: String = "1.4") =
        """{ "version": $version, "base": "$base", "fichiers": { "$nom": { "taille": $taille, "sha256": "$sha" } },
          "variantes": [ { "id": "v", "famille": "f", "niveau": "LEGER", "roles": ["TEXTE"], "fichiers": ["$nom"], "appMin": "$appMin" },
            { "id": "futur", "famille": "f", "niveau": "LOURD", "roles": ["TEXTE"], "fichiers": ["$nom"], "appMin": "1.5" } ] }"""

    private fun signer(texte: String, cle: String = "k1"): EnveloppeSignee {
        val s = Ed25519Signer().apply { init(true, privee) }
        val octets = texte.toByteArray()
        s.update(octets, 0, octets.size)
        return EnveloppeSignee(texte, Base64.getEncoder().encodeToString(s.generateSignature()), cle)
    }

    private fun raison(env: EnveloppeSignee) = (CatalogueSigne.verifier(env, cles, contexte) as VerdictCatalogue.Refuse).raison

    @Test
    fun `une enveloppe signee par une cle connue donne les variantes compatibles`() {
        assertEquals(listOf("k1"), cles.map { it.id })
        // The catalogue travels as a quoted JSON string, so the verified text is the exact signed
        // text.
        val env = EnveloppeSignee.lire("""{ "catalogue": ${org.json.JSONObject.quote(json())}, "signature": "${signer(json()).signature}", "cle": "k1" }""")!!
        val c = (CatalogueSigne.verifier(env, cles, contexte) as VerdictCatalogue.Valide).catalogue
        assertEquals(11, c.version)
        assertEquals(listOf("v"), c.variantes.map { it.id })
        assertEquals(base + "m.gguf", c.fichier("m.gguf")?.url)
    }

    @Test
    fun `chaque controle refuse avec sa raison`() {
        assertEquals(Raison.CLE_INCONNUE, raison(signer(json(), cle = "k2")))
        // A single appended space, or a signature that is not base64, gives SIGNATURE.
        assertEquals(Raison.SIGNATURE, raison(signer(json()).copy(catalogue = json() + " ")))
        assertEquals(Raison.SIGNATURE, raison(signer(json()).copy(signature = "%%%")))
        assertEquals(Raison.FORMAT, raison(signer("""{ "version": 11 }""")))
        // A foreign host gives BASE.
        assertEquals(Raison.BASE, raison(signer(json(base = "https://example.org/LiquidAI/LFM3/resolve/${"0".repeat(40)}/"))))
        assertEquals(Raison.REVISION, raison(signer(json(base = "https://huggingface.co/LiquidAI/LFM3/resolve/main/"))))
        // A ".." name, a zero size or upper-case hex each give FICHIER.
        assertEquals(Raison.FICHIER, raison(signer(json(nom = ".."))))
        assertEquals(Raison.FICHIER, raison(signer(json(taille = 0))))
        assertEquals(Raison.FICHIER, raison(signer(json(sha = sha.uppercase()))))
        // Version 9 is below versionMinimale 10.
        assertEquals(Raison.VERSION_TROP_BASSE, raison(signer(json(version = 9))))
        // appMin "1.10" would sort before "1.4" as text. It is still refused, which shows the
        // parts are compared as numbers: 10 > 4.
        assertEquals(Raison.INCOMPATIBLE, raison(signer(json(appMin = "1.10"))))
    }

    @Test
    fun `les cles embarquees et les enveloppes mal formees`() {
        // Exactly one embedded key is expected, 32 bytes long.
        assertEquals(32, ClesCatalogue.embarquees().single().octets.size)
        assertEquals(emptyList(), ClesCatalogue.lire("""{ "autre": [] }"""))
        assertNull(EnveloppeSignee.lire("""{ "catalogue": "c", "signature": 4, "cle": "k" }"""))
        assertNull(EnveloppeSignee.lire("""{ "catalogue": "c", "signature": "s" }"""))
        // Thirty-three levels of nesting are rejected before parsing.
        assertNull(EnveloppeSignee.lire("[".repeat(33) + "]".repeat(33)))
        // Thirty-two levels are accepted even with brackets and an escaped quote inside a string,
        // so brackets within strings do not count toward the depth.
        assertTrue(JsonSur.profondeurAcceptable("[".repeat(32) + "\"[[\\\"[[\"" + "]".repeat(32)))
        // An unclosed text that reaches thirty-three levels is still rejected.
        assertFalse(JsonSur.profondeurAcceptable("{\"a\":" + "[".repeat(32)))
    }

    @Test
    fun `le catalogue actif adopte une proposition valide et retombe sinon sur l'embarque`() {
        val dossier = Files.createTempDirectory("depot").toFile()
        val depot = DepotCatalogue(dossier)
        val embarque = Catalogue(10, emptyList())
        val actif = CatalogueActif(embarque, depot, cles, "1.4.0")

        // A valid proposal is stored but not used: courant stays the embedded catalogue until
        // adopter is called with the proposed version.
        assertTrue(actif.proposer(signer(json())) is VerdictCatalogue.Valide)
        assertEquals(11, actif.propose()?.version)
        assertSame(embarque, actif.courant())
        // adopter(12) fails because the stored proposal is version 11; after a successful
        // adoption, propose is null.
        assertFalse(actif.adopter(12))
        assertTrue(actif.adopter(11))
        assertEquals(11, actif.courant().version)
        assertNull(actif.propose())

        // A refused proposal leaves nothing stored in the depot.
        assertEquals(Raison.VERSION_TROP_BASSE, (actif.proposer(signer(json(version = 9))) as VerdictCatalogue.Refuse).raison)
        assertNull(depot.lireProposee())
        // An envelope written directly to the depot with an unknown key is ignored. A new
        // CatalogueActif falls back to the embedded catalogue.
        depot.ecrire(signer(json(version = 12)).copy(cle = "k2"))
        assertSame(embarque, CatalogueActif(embarque, depot, cles, "1.4.0").courant())
        dossier.deleteRecursively()
    }
}
