/*
 * Keeps a per-day usage register keyed by package, origin and calendar day, where each cell holds
 * a Cumul of requests and input and output tokens. Callers estimate a remote call (input rounds
 * down, output rounds up: 10 input characters plus one image give 3 + 600 = 603, and 10 output
 * characters give 4), fold the estimate in with ajouter, and trim with purger, which keeps today
 * plus the 89 previous days. The map is then queried per app, per origin or against a package's
 * daily remote quota, and rendered as French text. Every function is pure and the caller owns and
 * stores the map, which round-trips through a JSON array whose short keys must match between
 * ecrire and lire.
 */
package fr.dalvevio.coeur

import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Comptabilité d'usage des modèles. Le **jeton** est l'unité commune à toutes les origines :
 * c'est ce que le modèle a avalé (entrée) ou produit (sortie).
 *
 * L'estimation utilise l'heuristique ≈3 caractères par jeton ; les usages estimés sont
 * comptés comme **estimés** et tagués `≈` à l'affichage.
 */
object Consommation {

    /** Combien de **jours calendaires** on conserve l'historique jour par jour (puis : purge). */
    const val RETENTION_JOURS: Long = 90

    /** Forfait approximatif d'une image en jetons (ordre de grandeur). */
    private const val JETONS_PAR_IMAGE: Long = 600

    /**
     * Estime l'usage d'un appel distant à partir de ce qu'on sait au départ : la demande
     * (texte complet + nombre d'images) et le texte produit.
     */
    fun estimer(texteEntree: Int, images: Int, texteSortie: Int): Usage = Usage(
        entree = texteEntree / 3L + images * JETONS_PAR_IMAGE,
        sortie = (texteSortie + 2) / 3L,
        estime = true,
    )

    /** Ajoute `c` à la case `cle` — création implicite si absente. Pur (renvoie un nouveau map). */
    fun ajouter(registre: Map<CleConso, Cumul>, cle: CleConso, c: Cumul): Map<CleConso, Cumul> =
        registre + (cle to (registre[cle] ?: Cumul()) + c)

    /** Ne conserve que les jours des [RETENTION_JOURS] derniers jours calendaires. */
    fun purger(registre: Map<CleConso, Cumul>, aujourdhui: LocalDate): Map<CleConso, Cumul> =
        registre.filterKeys { it.jour >= aujourdhui.minusDays(RETENTION_JOURS - 1) }

    // --- Agrégations (sur les jours à partir de `depuis`, inclus) --------------------

    /** Ventilation **par application** (les paquets qui ont consommé), puis par origine. */
    fun parApp(
        registre: Map<CleConso, Cumul>,
        depuis: LocalDate,
    ): Map<String, Map<Origine, Cumul>> =
        registre.filterKeys { it.jour >= depuis }
            .entries.groupBy { it.key.paquet }
            .mapValues { (_, v) -> v.groupBy({ it.key.origine }, { it.value }).mapValues { (_, l) -> l.reduce(Cumul::plus) } }

    /** Total **par origine** sur la période (local / distant). */
    fun parOrigine(registre: Map<CleConso, Cumul>, depuis: LocalDate): Map<Origine, Cumul> =
        registre.filterKeys { it.jour >= depuis }.entries
            .groupBy({ it.key.origine }, { it.value }).mapValues { (_, l) -> l.reduce(Cumul::plus) }

    /** Le total général d'une ventilation par origine. */
    fun total(parOrigine: Map<Origine, Cumul>): Cumul = parOrigine.values.fold(Cumul(), Cumul::plus)

    /** Jetons **distants** consommés par [paquet] au [jour] donné (pour le quota quotidien). */
    fun distantDuJour(registre: Map<CleConso, Cumul>, paquet: String, jour: LocalDate): Long =
        registre.entries.filter { it.key.paquet == paquet && it.key.jour == jour && it.key.origine != Origine.LOCAL }
            .sumOf { it.value.jetons }

    /** Vrai quand [paquet] a **atteint** son quota quotidien de jetons distants (`0` = illimité). */
    fun quotaAtteint(registre: Map<CleConso, Cumul>, paquet: String, jour: LocalDate, quota: Long): Boolean =
        quota > 0 && distantDuJour(registre, paquet, jour) >= quota

    // --- Mise en forme ---------------------------------------------------------------

    /** « 4,2 k » / « 1,3 M » — au-dessous du millier, le nombre tel quel. (Virgule = usage FR.) */
    fun abrege(n: Long): String = when {
        // Anything below a thousand, negatives included, is printed unchanged.
        n < 1_000 -> n.toString()
        // One decimal with the French comma, and a trailing ",0" before the unit is removed, so
        // 4200 gives "4,2 k" and 4000 gives "4 k".
        n < 1_000_000 -> String.format(Locale.FRANCE, "%.1f k", n / 1_000.0).replace(",0 ", " ")
        else -> String.format(Locale.FRANCE, "%.1f M", n / 1_000_000.0).replace(",0 ", " ")
    }

    /** Une ligne humaine : « 7 demandes · ≈ 4,2 k jetons (3,8 k entrée, 400 sortie) ». */
    fun resume(c: Cumul): String {
        // With zero requests the line stops here, so token counts are never shown on their own.
        if (c.demandes == 0) return "aucune demande"
        // Only exactly one request takes the singular, and the cache note appears only when at
        // least one request was served from the cache.
        val reqs = (if (c.demandes == 1) "1 demande" else "${c.demandes} demandes") +
            if (c.cache > 0) " (dont ${c.cache} du cache)" else ""
        // A cell with requests but no tokens ends after the request count.
        if (c.jetons == 0L) return reqs
        // A single estimated request is enough to mark the whole total as approximate.
        val sym = if (c.estimees > 0) "≈ " else ""
        // Each figure is abbreviated separately, so an input of 3800 and an output of 400 render
        // as "3,8 k entrée, 400 sortie".
        return "$reqs · $sym${abrege(c.jetons)} jetons (${abrege(c.entree)} entrée, ${abrege(c.sortie)} sortie)"
    }

    // --- Sérialisation ---------------------------------------------------------------

    /** Relit un registre sérialisé ; les entrées illisibles sont ignorées, un JSON invalide donne un registre vide. */
    fun lire(json: String?): Map<CleConso, Cumul> {
        // A null value means nothing has been stored yet.
        if (json == null) return emptyMap()
        // The outer runCatching turns text that is not a JSON array into an empty register, which
        // drops every entry.
        return runCatching {
            val a = JSONArray(json)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // An origin name that is not a current Origine constant drops only this entry.
                val origine = runCatching { Origine.valueOf(o.getString("o")) }.getOrNull() ?: return@mapNotNull null
                // The day must be in ISO form, which is what LocalDate.toString writes in ecrire.
                val jour = runCatching { LocalDate.parse(o.getString("j")) }.getOrNull() ?: return@mapNotNull null
                // A missing or blank package drops the entry, because every key needs a package.
                val paquet = o.optString("p").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Missing counters read as zero through the opt getters, and if two entries share
                // the same key, toMap keeps the last one.
                CleConso(paquet, origine, jour) to Cumul(
                    demandes = o.optInt("d"), entree = o.optLong("e"), sortie = o.optLong("s"),
                    estimees = o.optInt("x"), cache = o.optInt("c"),
                )
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    /** Sérialise le registre en tableau JSON (une entrée par case). */
    fun ecrire(registre: Map<CleConso, Cumul>): String = JSONArray().apply {
        // Writes one object per cell using the same short keys that lire expects, and the day is
        // written in ISO form.
        for ((k, c) in registre) put(
            JSONObject().put("p", k.paquet).put("o", k.origine.name).put("j", k.jour.toString())
                .put("d", c.demandes).put("e", c.entree).put("s", c.sortie)
                .put("x", c.estimees).put("c", c.cache)
        )
    }.toString()
}
