/*
 * Checks how Orchestrateur routes one request between a local and a remote Executant, based on the
 * execution mode, confidentiality, local readiness, token budget and permission. It also checks
 * how EtatServeurs, the FileDebit queue and an injected clock shape fallbacks, backoff and
 * refusals. The fake executants stream fixed chunks and may then throw an EchecDistant. `etats`,
 * `debit`, the call counters and the clock persist across calls within a test, so each assertion
 * depends on the calls before it. Reprise delays and the sliding-window Limiteur are tested on
 * their own.
 */
package fr.dalvevio.coeur

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class OrchestrateurTest {
    /**
     * Counts calls and emits every chunk before throwing the configured failure, if any.
     */
    private class Faux(private vararg val morceaux: String, var echec: EchecDistant? = null) : Executant {
        var appels = 0
        override suspend fun executer(surMorceau: (String) -> Unit) {
            appels++
            morceaux.forEach(surMorceau)
            echec?.let { throw it }
        }
    }

    /**
     * The clock read by each Orchestrateur, moved by assigning milliseconds.
     */
    private var maintenant = 0L
    private val etats = EtatServeurs()
    private val local = Faux("local")
    private val distant = Faux("dis", "tant")
    private val recus = mutableListOf<String>()
    /**
     * A var so tests can swap in a FileDebit with another capacity; later calls pick up the new
     * one.
     */
    private var debit = FileDebit()

    /**
     * Fixes the other inputs: the local model is downloading, both levels are STANDARD, and the
     * remote origin is IA_PROD.
     */
    private fun situation(
        execution: Execution,
        confidentiel: Boolean = false,
        localPret: Boolean = true,
        jetons: Int = 5_000,
        distantAutorise: Boolean = true,
    ) = Situation(execution, confidentiel, localPret, localEnTelechargement = true, Niveau.STANDARD, Niveau.STANDARD,
        jetons, Origine.IA_PROD, distantAutorise)

    /**
     * Builds a new Orchestrateur per call that shares `etats` and `debit`, and collects streamed
     * chunks into `recus`.
     */
    private fun executer(s: Situation): Fin = runBlocking { Orchestrateur(etats, debit) { maintenant }.executer(s, local, distant) { recus += it } }

    private fun code(s: Situation): String = assertFailsWith<ErreurDalvevio> { executer(s) }.code

    /**
     * `avant` defaults to true, meaning the failure happens before the first token.
     */
    private fun echec(genre: EchecDistant.Genre, avant: Boolean = true, apresMs: Long? = null) = EchecDistant(genre, avant, apresMs, "panne")

    @Test
    fun `en AUTO le distant sert et se replie sur le local avant le premier jeton`() {
        // A remote success streams its chunks and marks IA_PROD as JOIGNABLE.
        assertEquals(Fin(Origine.IA_PROD, repliEffectue = false), executer(situation(Execution.AUTO)))
        assertEquals(listOf("dis", "tant"), recus)
        assertEquals(EtatServeurs.Statut.JOIGNABLE, etats.statut(Origine.IA_PROD))

        distant.echec = echec(EchecDistant.Genre.INDISPONIBLE)
        // An unavailable error before the first token falls back to local and marks IA_PROD
        // unavailable.
        assertEquals(Fin(Origine.LOCAL, repliEffectue = true), executer(situation(Execution.AUTO)))
        assertEquals(EtatServeurs.Statut.INDISPONIBLE, etats.statut(Origine.IA_PROD))
        // At 59 999 ms the server is still in backoff, so the remote is skipped: both counters
        // stay at 2.
        maintenant = 59_999
        assertEquals(Fin(Origine.LOCAL, repliEffectue = true), executer(situation(Execution.AUTO)))
        assertEquals(2 to 2, distant.appels to local.appels)
        // With a budget of 10 tokens the result is local with no fallback recorded.
        assertEquals(Fin(Origine.LOCAL, repliEffectue = false), executer(situation(Execution.AUTO, jetons = 10)))
        // With the remote blocked and the local not ready, the error is DISTANT_INDISPONIBLE.
        assertEquals(Codes.DISTANT_INDISPONIBLE, code(situation(Execution.AUTO, localPret = false)))
    }

    @Test
    fun `en AUTO une coupure apres le premier jeton ou un refus ne se replient pas`() {
        distant.echec = echec(EchecDistant.Genre.INDISPONIBLE, avant = false)
        // A failure after the first token is INTERROMPU with no fallback, and it leaves the server
        // available.
        assertEquals(Codes.INTERROMPU, code(situation(Execution.AUTO)))
        assertTrue(etats.disponible(Origine.IA_PROD, 0))
        distant.echec = echec(EchecDistant.Genre.REFUSE)
        // A refusal is an ERREUR and never reaches the local executant.
        assertEquals(Codes.ERREUR, code(situation(Execution.AUTO)))
        assertEquals(0, local.appels)
        // A confidential request in AUTO stays local without counting as a fallback.
        assertEquals(Fin(Origine.LOCAL, false), executer(situation(Execution.AUTO, confidentiel = true)))
        // With a zero-capacity queue the remote is not called (still 2) and the local result
        // counts as a fallback.
        debit = FileDebit(capacite = 0)
        assertEquals(Fin(Origine.LOCAL, true), executer(situation(Execution.AUTO)))
        assertEquals(2, distant.appels)
    }

    @Test
    fun `LOCAL ne part jamais vers le distant`() {
        assertEquals(Fin(Origine.LOCAL, false), executer(situation(Execution.LOCAL)))
        // When the local is not ready, the error is EN_TELECHARGEMENT while it downloads and
        // MODELE_ABSENT otherwise.
        assertEquals(Codes.EN_TELECHARGEMENT, code(situation(Execution.LOCAL, localPret = false)))
        assertEquals(Codes.MODELE_ABSENT, code(situation(Execution.LOCAL, localPret = false).copy(localEnTelechargement = false)))
        assertEquals(0, distant.appels)
    }

    @Test
    fun `DISTANT refuse le confidentiel et suit l'etat des serveurs`() {
        val confidentiel = assertFailsWith<ErreurDalvevio> { executer(situation(Execution.DISTANT, confidentiel = true)) }
        assertEquals(Codes.DISTANT_INTERDIT, confidentiel.code)
        assertEquals("Demande confidentielle : elle ne quitte pas le téléphone.", confidentiel.message)
        assertEquals(Codes.DISTANT_INTERDIT, code(situation(Execution.DISTANT, distantAutorise = false)))

        // A revoked key fails this call and marks the origin CLE_REVOQUEE.
        distant.echec = echec(EchecDistant.Genre.CLE_REVOQUEE)
        assertEquals(Codes.DISTANT_INDISPONIBLE, code(situation(Execution.DISTANT)))
        assertEquals(EtatServeurs.Statut.CLE_REVOQUEE, etats.statut(Origine.IA_PROD))
        // The next call fails without reaching the remote (calls stay at 1), and its message names
        // the origin.
        val revoquee = assertFailsWith<ErreurDalvevio> { executer(situation(Execution.DISTANT)) }
        assertEquals(Codes.DISTANT_INDISPONIBLE, revoquee.code)
        assertEquals("Clé refusée par IA_PROD : à renouveler dans Dalvevio.", revoquee.message)
        assertEquals(1, distant.appels)

        // A new key clears the revocation.
        etats.nouvelleCle(Origine.IA_PROD)
        // A rate limit with a 5 000 ms retry gives OCCUPE and blocks the origin until exactly 5
        // 000 ms.
        distant.echec = echec(EchecDistant.Genre.LIMITE, apresMs = 5_000)
        assertEquals(Codes.OCCUPE, code(situation(Execution.DISTANT)))
        assertFalse(etats.disponible(Origine.IA_PROD, 4_999))
        maintenant = 5_000
        distant.echec = null
        // With one slot, the first call succeeds and a second call at the same clock time is
        // rejected with OCCUPE.
        debit = FileDebit(capacite = 1)
        assertEquals(Fin(Origine.IA_PROD, false), executer(situation(Execution.DISTANT)))
        assertEquals(Codes.OCCUPE, code(situation(Execution.DISTANT)))
    }

    @Test
    fun `l'etat des serveurs recule par paliers et se reverifie`() {
        val o = Origine.COMMUNAUTE
        // An origin never checked needs checking.
        assertTrue(etats.aVerifier(o, EtatServeurs.CACHE_MS))
        // An unreachable check at 1 000 ms blocks both rechecks and use until 61 000 ms.
        etats.verifie(o, 1_000, joignable = false)
        assertFalse(etats.aVerifier(o, 60_999))
        assertFalse(etats.disponible(o, 60_999))
        assertTrue(etats.disponible(o, 61_000))
        // After two failures the origin is still blocked at 299 999 ms; after a third it is
        // available again at 300 000 ms.
        etats.echec(o, 0)
        etats.echec(o, 0)
        assertFalse(etats.disponible(o, 299_999))
        etats.echec(o, 0)
        assertTrue(etats.disponible(o, 300_000))
        // A reachable check clears the failures.
        etats.verifie(o, 0, joignable = true)
        assertTrue(etats.disponible(o, 0))
        // A revoked key blocks the origin at any time until `nouvelleCle` resets it to INCONNU.
        etats.cleRevoquee(o)
        assertFalse(etats.disponible(o, Long.MAX_VALUE))
        etats.nouvelleCle(o)
        assertEquals(EtatServeurs.Statut.INCONNU, etats.statut(o))
    }

    @Test
    fun `le delai de reprise suit le nombre d'echecs`() {
        // Zero failures give no delay, then 10 s after 1, 60 s after 3 and 600 s after 8; at 9
        // there is no delay, the retries stop.
        assertEquals(listOf(null, 10_000L, 60_000L, 600_000L, null), listOf(0, 1, 3, 8, 9).map(Reprise::delaiMs))
    }

    @Test
    fun `le limiteur compte par app sur une fenetre glissante`() {
        val l = Limiteur()
        // With a limit of 2, calls at 0 and 1 pass and 2 is rejected. The call at 0 stops counting
        // at 60 000, so a slot frees there.
        assertEquals(listOf(true, true, false, true), listOf(0L, 1L, 2L, 60_000L).map { l.accepter("a", 2, it) })
        // Each app has its own window, so b is unaffected by a.
        assertTrue(l.accepter("b", 2, 2))
        // The call at 1 still counts at 60 000 and stops counting at 60 001. The rejected call at
        // 2 was never recorded.
        assertFalse(l.accepter("a", 2, 60_000))
        assertTrue(l.accepter("a", 2, 60_001))
    }
}
