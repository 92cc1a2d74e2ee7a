/*
 * Parses the catalogue JSON into variants that share one table of files, then answers lookups over
 * the resulting lists. pour sorts a role's variants by niveau in enum order, so satisfaire returns
 * the first one at or above the request: asking for B with variants at A and C yields C.
 */
package fr.dalvevio.coeur

import org.json.JSONException
import org.json.JSONObject

/** Lecture tolérante du schéma (clés inconnues ignorées). */
class Catalogue(
    val version: Int,
    val variantes: List<Variante>,
    val publie: String? = null,
    /** Préfixe des URL des fichiers. */
    val base: String = "",
) {
    /** Variantes portant le rôle demandé, du plus léger au plus exigeant. */
    fun pour(role: Role): List<Variante> =
        variantes.filter { role in it.roles }.sortedBy { it.niveau }

    /**
     * Variante la moins exigeante du rôle qui atteint au moins [niveau], ou null s'il n'y en a
     * aucune.
     */
    fun satisfaire(role: Role, niveau: Niveau): Variante? =
        pour(role).firstOrNull { it.niveau >= niveau }

    /** Variante dont l'id est [id]. */
    fun variante(id: String): Variante? = variantes.firstOrNull { it.id == id }

    /** Fichier au nom logique [nom], où qu'il soit dans le catalogue. */
    fun fichier(nom: String): Fichier? =
        variantes.asSequence().flatMap { it.fichiers }.firstOrNull { it.nom == nom }

    companion object {
        /** Lit un catalogue depuis son JSON. */
        fun lire(json: String): Catalogue {
            // Depth is checked on the raw text before any parsing, and a failure is reported as a
            // JSONException like other malformed input.
            if (!JsonSur.profondeurAcceptable(json)) throw JSONException("JSON trop imbriqué")
            val r = JSONObject(json)
            // This key is required here even though the constructor defaults it, because a missing
            // key makes getString throw.
            val base = r.getString("base")
            val d = r.getJSONObject("fichiers")
            val fichiers = d.keys().asSequence().associateWith { nom ->
                val o = d.getJSONObject(nom)
                // Each file's URL is base followed by its logical name, so "cdn/" and "a.bin" give
                // "cdn/a.bin".
                Fichier(nom, o.getLong("taille"), o.getString("sha256"), base + nom)
            }
            val a = r.getJSONArray("variantes")
            val variantes = (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val ra = o.getJSONArray("roles")
                // An unknown role name makes valueOf throw, and repeated roles collapse into one
                // in the set.
                val roles = (0 until ra.length()).map { j -> Role.valueOf(ra.getString(j)) }.toSet()
                val aa = o.getJSONArray("fichiers")
                val noms = (0 until aa.length()).map { j -> aa.getString(j) }
                // A file name missing from the "fichiers" table aborts the whole read with an
                // IllegalStateException.
                Variante(
                    id = o.getString("id"),
                    famille = o.getString("famille"),
                    niveau = Niveau.valueOf(o.getString("niveau")),
                    roles = roles,
                    fichiers = noms.map { fichiers[it] ?: error("Catalogue : fichier inconnu $it") },
                    appMin = if (o.has("appMin") && !o.isNull("appMin")) o.getString("appMin") else null,
                )
            }
            // An absent "publie" and a JSON-null "publie" both become null, as "appMin" does.
            return Catalogue(r.getInt("version"), variantes,
                if (r.has("publie") && !r.isNull("publie")) r.getString("publie") else null, base)
        }
    }
}
