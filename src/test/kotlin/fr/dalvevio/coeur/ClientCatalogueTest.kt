/*
 * Runs `ClientCatalogue.chercher` against a MockWebServer and checks two things: the request it
 * sends (path, encoded empreinte query, bearer token, Accept header) and how each relay reply maps
 * to `RetourCatalogue`. A reply can become a signed envelope with a channel, an empty receipt, or
 * a fixed French error for unreadable, refused, oversized or unreachable answers. Each `chercher`
 * call consumes exactly one response queued by `repondre`, so queueing and calls must alternate.
 * The server is shut down after every test.
 */
package fr.dalvevio.coeur

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class ClientCatalogueTest {
    private val serveur = MockWebServer()
    private val client = ClientCatalogue()

    @AfterTest
    fun fermer() = serveur.shutdown()

    /**
     * MockWebServer serves queued responses in order, so each call needs exactly one enqueue.
     */
    private fun repondre(corps: String, code: Int = 200) = serveur.enqueue(MockResponse().setResponseCode(code).setBody(corps))

    @Test
    fun `cherche le catalogue du relais avec l'empreinte et la session`() {
        // A padded, capitalised canal still maps to BETA.
        repondre("""{ "canal": " Beta ", "catalogue": "{}", "signature": "s", "cle": "k" }""")
        assertEquals(
            RetourCatalogue.Recu(EnveloppeSignee("{}", "s", "k"), CanalApp.BETA),
            client.chercher(serveur.url("/").toString(), "jeton", "e 1"),
        )
        val r = serveur.takeRequest()
        // The space in the empreinte is percent-encoded in the query.
        assertEquals("/dalvevio/catalogue?empreinte=e%201", r.path)
        assertEquals("Bearer jeton", r.getHeader("Authorization"))
        assertEquals("application/json", r.getHeader("Accept"))
    }

    @Test
    fun `les reponses du relais qui ne portent pas de catalogue`() {
        // This base has no trailing slash, while the first test's had one; both produce the same
        // path.
        val base = serveur.url("").toString().trimEnd('/')
        repondre("""{ "catalogue": null, "canal": "nuit" }""")
        // A blank token sends no Authorization header and an empty empreinte adds no query. An
        // explicit null catalogue with an unknown canal is still a successful receipt with both
        // fields null.
        assertEquals(RetourCatalogue.Recu(null, null), client.chercher(base, " ", ""))
        val r = serveur.takeRequest()
        assertEquals("/dalvevio/catalogue", r.path)
        assertNull(r.getHeader("Authorization"))

        repondre("""{ "canal": "stable" }""")
        // A missing catalogue key is an error, unlike an explicit null.
        assertEquals(RetourCatalogue.Erreur("Réponse du relais illisible."), client.chercher(base, null, null))
        // A non-string signature makes the whole reply unreadable.
        repondre("""{ "catalogue": "c", "signature": 1, "cle": "k" }""")
        assertEquals(RetourCatalogue.Erreur("Réponse du relais illisible."), client.chercher(base, null, null))
        repondre("pas du json")
        assertEquals(RetourCatalogue.Erreur("Réponse du relais illisible."), client.chercher(base, null, null))
        repondre("refus", 403)
        assertEquals(RetourCatalogue.Erreur("Le relais a répondu HTTP 403."), client.chercher(base, null, null))
        // Each "é" is two bytes in UTF-8, so TAILLE_MAX/2 of them plus the JSON prefix exceed
        // TAILLE_MAX bytes.
        repondre("""{ "catalogue": null, "canal": "beta" }""" + "é".repeat(ClientCatalogue.TAILLE_MAX.toInt() / 2))
        assertEquals(RetourCatalogue.Erreur("Réponse du relais trop longue."), client.chercher(base, null, null))
        // With the server stopped the connection fails, which maps to the unreachable message.
        serveur.shutdown()
        assertEquals(RetourCatalogue.Erreur("Relais injoignable."), client.chercher(base, null, null))
    }
}
