/*
 * Builds the JSON report of a device, keeping every value within fixed limits. json() writes each
 * field in turn: free text passes through texte, which drops characters outside an allowed set and
 * cuts to the field's limit from the companion object. The catalogue error first has its paths and
 * URLs masked. The app list comes from appsValides, so both the filtering and the bounds apply
 * before serialization.
 */
package fr.dalvevio.coeur

import org.json.JSONArray
import org.json.JSONObject

/** Le rapport d'appareil, avec les champs bornés lors de la sérialisation. */
data class RapportAppareil(
    val empreinte: String,
    val plateforme: Plateforme,
    val marque: String,
    val modele: String,
    val versionApp: String,
    val versionSysteme: String,
    val canal: CanalApp,
    val catalogue: EtatCatalogue,
    val modeles: List<String>,
    val batterie: Int,
    val branche: Boolean,
    val wifi: Boolean,
    val pause: String?,
    val apps: List<UsageApp> = emptyList(),
) {
    /**
     * Nullable erreur and pause are written as JSONObject.NULL, so their keys are always present.
     * A progression of 150 becomes 100, and a battery of 101 or -5 becomes -1.
     */
    fun json(): JSONObject = JSONObject()
        .put("empreinte", empreinte)
        .put("plateforme", plateforme.name.lowercase())
        .put("marque", texte(marque, MARQUE_MAX))
        .put("modele", texte(modele, MODELE_MAX))
        .put("versionApp", texte(versionApp, VERSION_MAX))
        .put("versionSysteme", texte(versionSysteme, VERSION_MAX))
        .put("canal", canal.json)
        .put("catalogue", JSONObject()
            .put("version", catalogue.version)
            .put("etat", catalogue.etat.name)
            .put("progression", catalogue.progression.coerceIn(0, 100))
            .put("erreur", catalogue.erreur?.let { texte(masquerChemins(it), ERREUR_MAX) }
                ?: JSONObject.NULL))
        .put("modeles", JSONArray(modeles.take(MODELES_MAX).map { texte(it, MODELE_MAX) }))
        .put("batterie", batterie.takeIf { it in 0..100 } ?: -1)
        .put("branche", branche)
        .put("wifi", wifi)
        .put("pause", pause?.let { texte(it, PAUSE_MAX) } ?: JSONObject.NULL)
        .put("apps", JSONArray(appsValides().map {
            JSONObject()
                .put("paquet", it.paquet)
                .put("sdk", it.sdk ?: JSONObject.NULL)
                .put("requetes", it.requetes)
                .put("jetons", it.jetons)
        }))

    /**
     * Les usages dont le paquet est valide, sans doublon de paquet, limités à
     * [APPS_MAX], avec le SDK nettoyé et les compteurs bornés.
     */
    fun appsValides(): List<UsageApp> = apps
        .asSequence()
        .filter { it.paquet.length <= PAQUET_MAX && PAQUET.matches(it.paquet) }
        .distinctBy { it.paquet }
        .take(APPS_MAX)
        .map {
            // Example: the SDK "1.2 beta!" loses its space and "!", giving "1.2beta".
            UsageApp(
                paquet = it.paquet,
                // Caractères hors liste retirés ; un SDK vide devient null.
                sdk = it.sdk?.replace(SDK_INTERDITS, "")?.take(SDK_MAX)?.takeIf(String::isNotEmpty),
                requetes = it.requetes.coerceIn(0, REQUETES_MAX),
                jetons = it.jetons.coerceIn(0, JETONS_MAX),
            )
        }
        .toList()

    companion object {
        const val MARQUE_MAX = 24
        const val MODELE_MAX = 40
        const val VERSION_MAX = 24
        const val ERREUR_MAX = 120
        const val PAUSE_MAX = 60
        const val MODELES_MAX = 12
        const val APPS_MAX = 20
        const val PAQUET_MAX = 120
        const val SDK_MAX = 24
        const val REQUETES_MAX = 1_000_000
        const val JETONS_MAX = 10_000_000_000L

        // At least one dotted segment is required, and the first character must be a letter:
        // "com.app" matches, "app" and "1com.app" do not.
        val PAQUET = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+$")
        private val SDK_INTERDITS = Regex("[^0-9A-Za-z.\\-]")

        // URL, chemin commençant par `~`, ou tout mot contenant `/` ou `\`.
        private val CHEMIN_OU_URL = Regex("""https?://\S*|~\S*|\S*[/\\]\S*""")

        /** Remplace chaque chemin ou URL du texte par « … ». */
        internal fun masquerChemins(s: String): String = CHEMIN_OU_URL.replace(s, "…")

        /** Retire les caractères hors liste autorisée, puis tronque à [max]. */
        internal fun texte(s: String, max: Int): String = INTERDITS.replace(s, "").take(max)

        // Letters, digits, space and . _ + : / … - are kept. Because "…" is allowed, the marks
        // left by masquerChemins survive texte: "open /data/x failed" becomes "open … failed".
        private val INTERDITS = Regex("""[^\p{L}\p{N} ._+:/…-]""")
    }
}
