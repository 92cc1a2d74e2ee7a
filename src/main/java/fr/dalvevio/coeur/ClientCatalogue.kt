/*
 * Fetches a relay's catalogue over HTTP and turns every outcome into a RetourCatalogue, either
 * Recu or Erreur, never an exception. chercher builds the request, enforces the size bound and
 * maps transport failures. lire then checks nesting depth, reads the channel and chooses between
 * an absent, null or signed catalogue. Whenever lire returns null, chercher reports the same
 * unreadable-response error.
 */
package fr.dalvevio.coeur

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Client HTTP du catalogue d'un relais.
 *
 *  - taille bornée à [TAILLE_MAX] : au-delà, la réponse est refusée, jamais tronquée ;
 *  - [empreinte] transmise en paramètre de requête quand elle est connue ;
 *  - toute réponse non réussie est rendue comme une Erreur.
 */
class ClientCatalogue(private val http: OkHttpClient = Telechargeur.defaut()) {

    companion object {
        /** Taille maximale acceptée pour le corps de la réponse (1 Mio). */
        const val TAILLE_MAX = 1024L * 1024L
    }

    /** [empreinte] = empreinte locale en cache pour ce relais,
     *  null/blanc pour une lecture inconditionnelle. */
    fun chercher(base: String, session: String?, empreinte: String?): RetourCatalogue = try {
        val url = "${base.trimEnd('/')}/dalvevio/catalogue".toHttpUrl().newBuilder()
            .apply { if (!empreinte.isNullOrBlank()) addQueryParameter("empreinte", empreinte) }
            .build()
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply { if (!session.isNullOrBlank()) header("Authorization", "Bearer $session") }
            .build()

        http.newCall(req).execute().use { r ->
            when {
                !r.isSuccessful -> RetourCatalogue.Erreur("Le relais a répondu HTTP ${r.code}.")
                else -> {
                    // peekBody asks for one byte past the limit, so a body larger than TAILLE_MAX
                    // comes back longer than it and is refused instead of being cut to exactly the
                    // limit.
                    val corps = r.peekBody(TAILLE_MAX + 1)
                    if (corps.contentLength() > TAILLE_MAX) RetourCatalogue.Erreur("Réponse du relais trop longue.")
                    else lire(corps.string()) ?: RetourCatalogue.Erreur("Réponse du relais illisible.")
                }
            }
        }
    } catch (e: Exception) {
        // Covers I/O failures from execute and URL parse errors alike. StackOverflowError is an
        // Error, not an Exception, so it needs its own branch.
        RetourCatalogue.Erreur("Relais injoignable.")
    } catch (e: StackOverflowError) {
        // Réponse profondément imbriquée : échec lisible plutôt qu'un crash.
        RetourCatalogue.Erreur("Réponse du relais illisible.")
    }

    /** Décode en deux temps : enveloppe (canal), PUIS catalogue
     *  (moitié signée). */
    private fun lire(corps: String): RetourCatalogue? {
        return try {
            // Corps imbriqué hostile = échec lisible, jamais de pile saturée.
            if (!JsonSur.profondeurAcceptable(corps)) return null
            val o = JSONObject(corps)
            val canal = CanalApp.lire(o.optString("canal"))
            when {
                !o.has("catalogue") -> null
                // A "catalogue" key that is present but null is a valid reply with no catalogue. A
                // missing key is treated as unreadable.
                o.isNull("catalogue") -> RetourCatalogue.Recu(null, canal)
                else -> {
                    val enveloppe = EnveloppeSignee.lire(corps) ?: return null
                    RetourCatalogue.Recu(enveloppe, canal)
                }
            }
        } catch (e: Exception) {
            null  // JSON illisible → "Réponse du relais illisible", pas un crash
        } catch (e: StackOverflowError) {
            null  // imbrication hostile dans le catalogue lui-même (réponse trop profonde)
        }
    }
}
