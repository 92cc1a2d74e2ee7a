/*
 * Follows the consent lifecycle for client apps, each identified by a package and a 64-character
 * hex certificate digest. `demande` creates a pending Accord and `decision` turns it into an
 * authorised or refused one. `ecrire` and `lire` round-trip the map of accords. `decider` combines
 * the stored Accord, the app's current digests and a preapproved list into a Decision, and that
 * Decision's rate feeds the Limiteur. Digests match whatever their case.
 */
package fr.dalvevio.coeur

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConsentementTest {
    private val a = "a".repeat(64)
    private val b = "b".repeat(64)

    @Test
    fun `un accord enregistre donne sa decision et son debit au limiteur`() {
        // The digest is given in uppercase and the request is stamped at 1 000.
        val demande = Consentement.demande("fr.app", a.uppercase(), "Mon app", null, 1_000)!!
        assertEquals(StatutAcces.EN_ATTENTE, demande.statut)
        // The remote permission, rate and quota are set before the decision, and the decision
        // keeps them.
        val accord = Consentement.decision(demande.copy(distant = true, parMinute = 120, quotaDistant = 5_000), true, 2_000)
        val relu = Consentement.lire(Consentement.ecrire(mapOf("fr.app" to accord)))
        assertEquals(accord, relu["fr.app"])

        // The stored digest matches the current one, so the decision carries distant, 120 per
        // minute and the quota.
        val d = Consentement.decider(listOf(a), relu["fr.app"], emptyList())
        assertEquals(Decision(StatutAcces.AUTORISE, true, 120, quotaDistant = 5_000), d)
        val limiteur = Limiteur()
        // 31 calls within 31 ms all pass under a limit of 120 per minute.
        assertTrue((1..31).all { limiteur.accepter("fr.app", d.parMinute, 10_000L + it) })
    }

    @Test
    fun `le refus passe avant tout, puis l'accord de la meme empreinte, puis la preapprobation`() {
        val refus = Accord("p", b, StatutAcces.REFUSE, "n", 0, distant = true, parMinute = 120)
        // A refusal recorded under digest b still beats the preapproval of a, and the rate falls
        // back to the default instead of the stored 120.
        assertEquals(Decision(StatutAcces.REFUSE, false, Consentement.PAR_MINUTE_DEFAUT), Consentement.decider(listOf(a), refus, listOf(a)))
        val ancien = Accord("p", b, StatutAcces.AUTORISE, "n", 0, parMinute = 10)
        // An authorisation under the old digest b is ignored. The uppercase preapproved entry
        // matches a, giving remote access at the default rate with the preapproved flag set.
        assertEquals(Decision(StatutAcces.AUTORISE, true, Consentement.PAR_MINUTE_DEFAUT, preapprouve = true),
            Consentement.decider(listOf(a), ancien, listOf(a.uppercase())))
        val enAttente = Accord("p", a, StatutAcces.EN_ATTENTE, "n", 0)
        // A pending accord decides nothing: the status is INCONNU, distant is false and the rate
        // is 0.
        assertEquals(Decision(StatutAcces.INCONNU, false, 0), Consentement.decider(listOf(a), enAttente, emptyList()))
    }

    @Test
    fun `une demande ne remplace ni un refus ni un accord de la meme empreinte`() {
        val accorde = Accord("p", a, StatutAcces.AUTORISE, "n", 0, distant = true)
        // No new request is made over an authorisation for the same digest, nor over a refusal
        // even when the digest differs.
        assertNull(Consentement.demande("p", a.uppercase(), "n", accorde, 1))
        assertNull(Consentement.demande("p", b, "n", accorde.copy(statut = StatutAcces.REFUSE), 1))
        // An authorisation under another digest is replaced by a new pending request, and a
        // 90-character name is cut to 80.
        assertEquals(Accord("p", b, StatutAcces.EN_ATTENTE, "x".repeat(80), 1), Consentement.demande("p", b, "x".repeat(90), accorde, 1))
        // Refusing clears the remote permission and records the decision time 7.
        assertEquals(Accord("p", a, StatutAcces.REFUSE, "n", 7, distant = false), Consentement.decision(accorde, false, 7))
    }

    @Test
    fun `la lecture saute les accords defectueux et borne le debit`() {
        // Parsing lowercases the digest, caps a rate of 1000 to 600, ignores the negative quota,
        // and uses the key as the name when none is given. It drops the unknown status and the
        // short digest, and raises a rate of 0 to 1.
        val json = """{ "ok": { "empreinte": "${a.uppercase()}", "statut": "AUTORISE", "parMinute": 1000, "quotaDistant": -4 },
            "statut": { "empreinte": "$a", "statut": "PEUT_ETRE" }, "court": { "empreinte": "abc", "statut": "REFUSE" },
            "zero": { "empreinte": "$b", "statut": "REFUSE", "parMinute": 0, "nom": "Z" } }"""
        assertEquals(mapOf(
            "ok" to Accord("ok", a, StatutAcces.AUTORISE, "ok", 0, parMinute = 600),
            "zero" to Accord("zero", b, StatutAcces.REFUSE, "Z", 0, parMinute = 1),
        ), Consentement.lire(json))
        // Unparseable or null input yields an empty map.
        assertEquals(emptyMap(), Consentement.lire("pas du json"))
        assertEquals(emptyMap(), Consentement.lire(null))
    }
}
