/*
 * Checks the account rules against a fixed instant so that each time bound is hit exactly at its
 * edge. The rules cover how a GitHub status code moves the verification state, how long each state
 * stays usable, and when a new check is due. The file also checks three helpers: one that
 * publishes the account summary for another app, one that tests reserved-server access by name or
 * email digest, and one that parses the server key directory.
 */
package fr.dalvevio.coeur

import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONObject

class CompteTest {
    private val t = Instant.parse("2026-12-16T12:00:00Z")

    @Test
    fun `la verification GitHub du compte`() {
        // 200 verifies, 401 asks to reconnect, and 403 and 404 refuse. A 500 or no answer (null)
        // keeps the previous VERIFIE state.
        assertEquals(
            listOf(Compte.Etat.VERIFIE, Compte.Etat.A_RECONNECTER, Compte.Etat.REFUSE, Compte.Etat.REFUSE, Compte.Etat.VERIFIE, Compte.Etat.VERIFIE),
            listOf(200, 401, 403, 404, 500, null).map { Compte.apres(it, Compte.Etat.VERIFIE) },
        )
        // A_RECONNECTER stays usable 29 days after the last check.
        assertTrue(Compte.utilisable(Compte.Etat.A_RECONNECTER, t.minus(Duration.ofDays(29)), t))
        // At exactly GRACE after the check, VERIFIE is no longer usable, so the bound is
        // exclusive.
        assertFalse(Compte.utilisable(Compte.Etat.VERIFIE, t.minus(Compte.GRACE), t))
        // A check time up to 300 s ahead of now still counts; 301 s ahead does not.
        assertTrue(Compte.utilisable(Compte.Etat.VERIFIE, t.plusSeconds(300), t))
        assertFalse(Compte.utilisable(Compte.Etat.VERIFIE, t.plusSeconds(301), t))
        // An account never checked (null) is not usable, and REFUSE is not usable even at the
        // moment of the check.
        assertFalse(Compte.utilisable(Compte.Etat.VERIFIE, null, t))
        assertFalse(Compte.utilisable(Compte.Etat.REFUSE, t, t))

        // A check 23 h ago is not due, one exactly INTERVALLE ago is due, and a check time in the
        // future also makes it due.
        assertFalse(Compte.verificationDue(t.minus(Duration.ofHours(23)), t))
        assertTrue(Compte.verificationDue(t.minus(Compte.INTERVALLE), t))
        assertTrue(Compte.verificationDue(t.plusSeconds(1), t))
        // A_RECONNECTER makes a check due immediately, even right after one.
        assertTrue(Compte.verificationDue(t, t, Compte.Etat.A_RECONNECTER))
        assertEquals("Compte vérifié : propriétaire ou collaborateur de o/d.", Compte.message(Compte.Etat.VERIFIE, "o/d"))
    }

    @Test
    fun `l'etat du compte publie pour un tiers`() {
        // The summary values go in as ints and come back as Long in the published map.
        val resume = JSONObject().put("solde", 40).put("consommeAujourdhui", 3).put("plafondJour", 10).put("servis", 7)
        assertEquals(mapOf("connecte" to true, "communaute" to true, "solde" to 40L, "consommeAujourdhui" to 3L, "plafondJour" to 10L,
            "servis" to 7L, "achatPossible" to true), CompteTiers.publier(resume, communaute = true, achatPossible = true).toMap())
        // A null summary publishes zeros with connecte false, and achatPossible defaults to false.
        assertEquals(mapOf("connecte" to false, "communaute" to false, "solde" to 0L, "consommeAujourdhui" to 0L, "plafondJour" to 0L,
            "servis" to 0L, "achatPossible" to false), CompteTiers.publier(null, communaute = false).toMap())
    }

    @Test
    fun `les serveurs reserves et l'annuaire des cles`() {
        // A padded, mixed-case member name is accepted without any email.
        assertTrue(ServeursReserves.autorise(" Membre-Alpha ", null))
        // Pins the exact digest for a padded, mixed-case address.
        assertEquals("33888d7544825803eb8df5881da6057d7471e306ac6a413deb918eb6e98a298a", ServeursReserves.empreinte(" X@Y.fr "))
        // An unknown name passes when the email's digest is in the supplied set.
        assertTrue(ServeursReserves.autorise("inconnu", "x@y.fr", setOf(ServeursReserves.empreinte("x@y.fr"))))
        // A blank email is refused even though the set holds the digest of an empty string.
        assertFalse(ServeursReserves.autorise(null, " ", setOf(ServeursReserves.empreinte(""))))
        assertFalse(ServeursReserves.autorise("inconnu", "x@y.fr"))

        val hex = "0123456789abcdef".repeat(2)
        // Only the requested names are kept, with their values trimmed. IA_DEV is dropped because
        // of its "zz" prefix, AUTRE because it was not requested, and COMMUNAUTE is simply absent.
        assertEquals(mapOf("IA_PROD" to hex), ClesServeurs.analyser(
            """{ "serveurs": { "IA_PROD": " $hex ", "IA_DEV": "zz$hex", "AUTRE": "$hex" } }""", listOf("IA_PROD", "IA_DEV", "COMMUNAUTE")))
        // Unparseable JSON yields an empty map rather than an error.
        assertEquals(emptyMap(), ClesServeurs.analyser("pas du json", listOf("IA_PROD")))
        assertEquals("https://api.github.com/repos/o/d/contents/cles.json", ClesServeurs.url("o/d"))
    }
}
