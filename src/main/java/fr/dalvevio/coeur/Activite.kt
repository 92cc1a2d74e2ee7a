/*
 * Keeps a journal of Trace records and turns it into readable French lines, per-app and per-level
 * summaries, and JSON. ajouter puts each new trace first and caps the list at TAILLE, so the
 * journal's order is newest first. parApp and parNiveau group that list, and ligneApp and
 * ligneNiveau render the groups. ecrire serializes the journal and lire reads it back, so state
 * survives only through that JSON string. Every volume of tokens goes through Consommation.abrege,
 * so all counts are abbreviated the same way.
 */
package fr.dalvevio.coeur

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Le journal du passeport : pure, testable sans Android — le coeur du module "Activité". */
object Activite {

    /** Combien de traces on conserve. */
    const val TAILLE = 50

    /** La trace la plus récente en tête ; les plus vieilles tombent au-delà de [TAILLE]. */
    fun ajouter(journal: List<Trace>, t: Trace): List<Trace> = (listOf(t) + journal).take(TAILLE)

    /**
     * Une trace écrite comme une ligne de journal. [nom] : l'intitulé déjà résolu de l'app,
     * fourni par l'appelant ; la fonction pure en reste indépendante.
     *
     * Ex. : "Chatbot médicaments · Régularisation · téléphone (léger) · 1,9 s · 3,6 k jetons"
     * ou   "Cagnotte de couple · Réécriture · cloud · 2,1 s".
     */
    fun ligne(t: Trace, nom: String?): String {
        // The model part is null for a call with no answer, and filterNotNull later drops it from
        // the line.
        val modele = when {
            t.origine == null -> null                                // appel sans réponse
            t.origine == Origine.LOCAL -> buildString {               // le téléphone (niveau)
                append("téléphone")
                // The enum name is lowercased and the accent is restored, so LEGER becomes "leger"
                // and then "léger", while STANDARD stays "standard".
                t.niveau?.let { append(" (${it.name.lowercase().replace("leger", "léger")})") }
            }
            else -> t.origine.libelle
        }
        // Below one second the integer milliseconds are shown as they are. Above it, French
        // formatting gives one decimal, so 1900 ms gives "1,9 s". For 2000 ms the result "2,0 s"
        // contains ",0 ", which is stripped to give "2 s".
        val duree = if (t.dureeMs < 1000) "${t.dureeMs} ms"
                    else "%.1f s".format(Locale.FRANCE, t.dureeMs / 1000.0).replace(",0 ", " ")
        // The token count is omitted when input plus output is zero, instead of printing "0
        // jetons".
        val jetons = (t.entree + t.sortie).takeIf { it > 0 }?.let { "${Consommation.abrege(it)} jetons" }
        // Échec : on dit QUOI (le code), pas seulement "échec".
        val fin = t.code?.let { "erreur $it" }
        // nom de l'app · type d'appel · modèle · durée · jetons · (échec)
        return listOf(nom, t.type, modele, duree, jetons, fin).filterNotNull().joinToString(" · ")
    }

    // --- VISIBILITÉ : le compte rendu, vu du passeport ---
    // Le JOURNAL montre le détail ; les résumés par app montrent le verdict d'accueil.
    // Réutilise la Trace et Consommation (une seule abréviation des volumes). Pures, testables
    // sans Android ; c'est l'activité qui les affiche.

    /**
     * Le résumé par app d'un journal : la plus active d'abord ; à égalité, celle qui apparaît
     * le plus tôt dans le journal.
     */
    fun parApp(journal: List<Trace>): List<ResumeApp> =
        journal.groupBy { it.paquet }.map { (paquet, traces) ->
            ResumeApp(
                paquet = paquet,
                demandes = traces.size,
                // [Origine?] — nullable explicite : un appel resté sans réponse n'a pas d'origine.
                parOrigine = traces.groupingBy<Trace, Origine?> { it.origine }.eachCount(),
                // Tout code compte comme erreur, sauf [INTERROMPU].
                erreurs = traces.count { it.code != null && it.code != Codes.INTERROMPU },
                dureeMoyenneMs = traces.sumOf { it.dureeMs } / traces.size,
                jetons = traces.sumOf { it.entree + it.sortie },
            )
        }.sortedWith(compareByDescending<ResumeApp> { it.demandes }
            .thenBy { r -> journal.indexOfFirst { it.paquet == r.paquet } })

    // --- CONSOMMATION : la même observation, vue du téléphone ---
    // Le journal connaît niveau, durée et jetons par demande ; ce bloc en tire le bilan par niveau.

    /**
     * Le bilan par niveau du SEUL modèle local, sans les demandes en erreur : cloud et serveur
     * y sont RETRANCHÉS. Les niveaux jamais tirés ne figurent pas : on ne fabrique pas de zéro.
     */
    fun parNiveau(journal: List<Trace>): Map<Niveau, ResumeNiveau> =
        journal.filter { it.origine == Origine.LOCAL && it.niveau != null && it.code == null }
            .groupBy { it.niveau!! }
            .mapValues { (_, traces) ->
                ResumeNiveau(
                    demandes = traces.size,
                    dureeMoyenneMs = traces.sumOf { it.dureeMs } / traces.size,
                    jetons = traces.sumOf { it.entree + it.sortie },
                )
            }

    /** [demandes] · durée moyenne · jetons (s'il y en a). */
    fun ligneNiveau(r: ResumeNiveau): String {
        // A count of exactly one takes the singular form, and every other count, zero included,
        // takes the plural.
        val d = if (r.demandes == 1) "1 demande" else "${r.demandes} demandes"
        // This uses the same rule as ligne for durations, but "en moyenne" is appended inside each
        // branch, after the unit.
        val duree = if (r.dureeMoyenneMs < 1000) "${r.dureeMoyenneMs} ms en moyenne"
        else "%.1f s en moyenne".format(Locale.FRANCE, r.dureeMoyenneMs / 1000.0).replace(",0 ", " ")
        // As in ligne, a token total of zero drops the segment entirely.
        val jetons = r.jetons.takeIf { it > 0 }?.let { "${Consommation.abrege(it)} jetons" }
        return listOf(d, duree, jetons).filterNotNull().joinToString(" · ")
    }

    /** [demandes] · durée moyenne · jetons · erreurs (s'il y en a). */
    fun ligneApp(r: ResumeApp): String {
        val d = if (r.demandes == 1) "1 demande" else "${r.demandes} demandes"
        val duree = if (r.dureeMoyenneMs < 1000) "${r.dureeMoyenneMs} ms"
        else "%.1f s".format(Locale.FRANCE, r.dureeMoyenneMs / 1000.0).replace(",0 ", " ")
        val jetons = r.jetons.takeIf { it > 0 }?.let { "${Consommation.abrege(it)} jetons" }
        // Zero errors yields null, so a clean app shows no error segment at all.
        val err = when (r.erreurs) {
            0 -> null
            1 -> "1 erreur"
            else -> "${r.erreurs} erreurs"
        }
        // "en moyenne" is added here rather than in the duration branches, so ligneNiveau and
        // ligneApp produce the same wording by different paths.
        return listOf(d, "$duree en moyenne", jetons, err).filterNotNull().joinToString(" · ")
    }

    /** Les [n] traces les plus récentes (par début), sans dé-dupliquer les demandes. */
    fun dernieres(journal: List<Trace>, n: Int = 5): List<Trace> =
        journal.sortedByDescending { it.debut }.take(n.coerceAtLeast(0))

    /**
     * Le verdict d'accueil : pour chaque app, la PLUS RÉCENTE trace SERVIE (origine non nulle).
     */
    fun derniereServie(journal: List<Trace>): Map<String, Trace> =
        journal.filter { it.origine != null }
            .sortedByDescending { it.debut }
            .groupBy { it.paquet }
            .mapValues { it.value.first() }

    /** Le modèle, en une route : le nom local pour le téléphone, l'origine sinon. */
    fun modele(t: Trace): String = when {
        // A trace with no origin gets a fixed label here, whereas ligne simply omits the model.
        t.origine == null -> "sans réponse"            // appel resté sans réponse
        // A local trace with a level reads, for example, "LFM3 léger" through nomNiveau. A local
        // trace without a level falls back to "téléphone".
        t.origine == Origine.LOCAL -> t.niveau?.let { "LFM3 ${nomNiveau(it)}" } ?: "téléphone"
        else -> t.origine.libelle
    }

    /** Le nom affiché d'un niveau. */
    fun nomNiveau(n: Niveau): String = when (n) {
        Niveau.LEGER -> "léger"
        Niveau.STANDARD -> "standard"
        Niveau.LOURD -> "lourd"
    }

    /** Il y a combien de temps, en français court — pour situer la trace "à l'instant", "il y a 3 h". */
    fun ilYa(debut: Long, maintenant: Long): String {
        // Seconds come from integer division. A start time later than maintenant is clamped to 0
        // and reads "à l'instant".
        val s = ((maintenant - debut) / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> "à l'instant"
            // For example, 7 200 000 ms gives 7200 s, which fails this test and reads "il y a 2 h"
            // on the next branch.
            s < 3600 -> "il y a ${s / 60} min"
            s < 86400 -> "il y a ${s / 3600} h"
            // Any age from 24 h up to, but not including, 48 h reads "hier". From 172800 s onward
            // the age is counted in whole days, so 200000 s gives "il y a 2 j".
            s < 172800 -> "hier"
            else -> "il y a ${s / 86400} j"
        }
    }

    // --- Persistance en JSON.
    // Tolérante : une entrée avec moins de champs se relit quand même — chaque lacune prend
    // sa valeur par défaut.

    /** Relit un journal persisté ; [null]/corrompu → journal vide (jamais de crash). */
    fun lire(json: String?): List<Trace> {
        // A null string means nothing was ever persisted, and it yields an empty journal without
        // trying to parse.
        if (json == null) return emptyList()
        // Any exception while parsing the array, such as text that is not JSON, makes the whole
        // journal come back empty.
        return runCatching {
            val a = JSONArray(json)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // Elements that are not objects, or that have a blank package, are skipped one by
                // one instead of failing the whole read.
                val p = o.optString("p").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // The arguments are positional, so their order must follow Trace's constructor.
                // Missing numbers read as 0 and a missing type reads as "". Blank or unknown
                // origin, code and level values become null.
                Trace(
                    p, o.optString("t"), o.optLong("d"), o.optLong("ms"),
                    o.optString("o").takeIf { it.isNotBlank() }?.let { runCatching { Origine.valueOf(it) }.getOrNull() },
                    o.optLong("e"), o.optLong("s"),
                    o.optString("c").takeIf { it.isNotBlank() },
                    o.optString("n").takeIf { it.isNotBlank() }?.let { runCatching { Niveau.valueOf(it) }.getOrNull() },
                )
            }.take(TAILLE)   // bornage à la lecture
        }.getOrElse { emptyList() }
    }

    /** Journal → JSON compact, prêt pour [lire]. */
    fun ecrire(journal: List<Trace>): String = JSONArray().apply {
        // A null origin, code or level is written as "", which lire turns back into null. The list
        // order is kept, so the newest-first journal round-trips unchanged.
        journal.forEach { t ->
            put(JSONObject()
                .put("p", t.paquet).put("t", t.type).put("d", t.debut).put("ms", t.dureeMs)
                .put("o", t.origine?.name ?: "").put("e", t.entree).put("s", t.sortie)
                .put("c", t.code ?: "").put("n", t.niveau?.name ?: ""))
        }
    }.toString()
}
