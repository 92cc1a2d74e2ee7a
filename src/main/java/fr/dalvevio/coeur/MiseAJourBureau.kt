/*
 * Derives desktop version numbers, file names and relay URLs, and turns the relay's JSON feed into
 * a Verdict. choisir parses the feed and compares its version with the installed one through
 * MiseAJour.comparerVersions. It then finds this system's update file by name and checks its
 * SHA-256 and size. The functions keep no state.
 */
package fr.dalvevio.coeur

import org.json.JSONObject

/**
 * Mises à jour du bureau Dalvevio.
 *
 * La décision est prise côté bureau à partir du flux du relais ; ces
 * fonctions sont pures pour être testables sans réseau ni disque.
 */
object MiseAJourBureau {

    /** Où le bureau interroge son relais. */
    const val SOURCE = "https://relais.example"
    const val CHEMIN_FLUX = "/dalvevio/bureau/maj"
    /**
     * The trailing slash lets urlFichier append the file name directly.
     */
    const val CHEMIN_FICHIERS = "/dalvevio/bureau/fichiers/"

    enum class Canal {
        STABLE, BETA;

        companion object {
            /**
             * Every CanalApp value other than BETA maps to STABLE.
             */
            fun de(canal: CanalApp): Canal = if (canal == CanalApp.BETA) BETA else STABLE
        }
    }

    enum class Systeme { MAC_ARM64, WINDOWS_X64 }

    data class Paquet(
        val version: String,
        val nom: String,
        val taille: Long,
        val sha256: String,
        val preversion: Boolean,
        /** true quand la version installée est plus vieille que la
         *  versionMinimale du flux. */
        val imposee: Boolean,
        val notes: String = "",
    )

    sealed interface Verdict {
        /** Rien à faire. */
        data object AJour : Verdict
        /** Un paquet plus récent est disponible. */
        data class Disponible(val paquet: Paquet) : Verdict
        /** Réponse illisible ou incomplète. */
        data class Invalide(val raison: String) : Verdict
    }

    /**
     * The digit limits keep toInt from overflowing and keep maj + 1 within Int.
     */
    private val motifVersionApp = Regex("""(\d{1,4})\.(\d{1,5})\.(\d{1,5})""")
    private val motifSha = Regex("""[0-9a-fA-F]{64}""")

    /**
     * Version du bureau déduite de celle de l'app : le premier segment est
     * incrémenté de un, les deux autres sont repris tels quels.
     */
    fun versionBureau(versionApp: String): String? {
        // matchEntire rejects suffixes such as 1.2.3-beta, so they return null. toInt drops
        // leading zeros, so 02.04.01 becomes 3.4.1.
        val m = motifVersionApp.matchEntire(versionApp.trim()) ?: return null
        val maj = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        val correctif = m.groupValues[3].toInt()
        return "${maj + 1}.$min.$correctif"
    }

    /** Le nom du paquet d'installation. */
    fun nomInstallation(version: String, s: Systeme): String = when (s) {
        Systeme.MAC_ARM64 -> "Dalvevio-$version-mac-arm64.dmg"
        Systeme.WINDOWS_X64 -> "Dalvevio-$version-windows-x64.msi"
    }

    /** Le nom du paquet de mise à jour. */
    fun nomMiseAJour(version: String, s: Systeme): String = when (s) {
        // On Windows the update and installation files have the same .msi name, while macOS
        // updates use a .zip instead of the .dmg.
        Systeme.MAC_ARM64 -> "Dalvevio-$version-mac-arm64.zip"
        Systeme.WINDOWS_X64 -> "Dalvevio-$version-windows-x64.msi"
    }

    fun urlFlux(base: String, canal: Canal, systeme: Systeme): String {
        // Any system other than MAC_ARM64 maps to windows-x64. BETA is sent as essai and STABLE as
        // normal. Trailing slashes on base are trimmed to avoid a doubled slash.
        val binaire = if (systeme == Systeme.MAC_ARM64) "mac-arm64" else "windows-x64"
        val c = if (canal == Canal.BETA) "essai" else "normal"
        return base.trimEnd('/') + CHEMIN_FLUX + "?canal=$c&systeme=$binaire"
    }

    fun urlFichier(base: String, nom: String): String =
        base.trimEnd('/') + CHEMIN_FICHIERS + nom

    /**
     * Décide : une version nulle veut dire « à jour », une version plus
     * ancienne ou égale ne propose rien, un fichier absent ou mal décrit
     * rend le flux invalide.
     */
    fun choisir(json: String, systeme: Systeme, installee: String): Verdict {
        // Any parse failure, including JSON that is not an object, becomes Invalide instead of an
        // exception.
        val o = try {
            JSONObject(json)
        } catch (e: Exception) {
            return Verdict.Invalide("réponse du relais illisible")
        }
        // isNull is true both for a missing key and for JSON null.
        if (o.isNull("version")) return Verdict.AJour
        val version = o.optString("version").trim()
        if (version.isEmpty()) return Verdict.Invalide("réponse du relais illisible")
        // The feed's file list is checked only after this test, so an equal or older version is
        // AJour even when the files are malformed.
        if (MiseAJour.comparerVersions(version, installee) <= 0) return Verdict.AJour
        val nom = nomMiseAJour(version, systeme)
        val fichiers = o.optJSONArray("fichiers") ?: return Verdict.Invalide("fichier $nom absent du flux")
        // Entries that are not objects are skipped. The first entry whose nom matches wins, and
        // later duplicates are ignored.
        val fichier = (0 until fichiers.length())
            .mapNotNull { fichiers.optJSONObject(it) }
            .firstOrNull { it.optString("nom") == nom }
            ?: return Verdict.Invalide("fichier $nom absent du flux")
        val sha = fichier.optString("sha256")
        // The hash must be exactly 64 hex characters in either case. It is stored lowercase so
        // later comparisons need no case handling.
        if (!motifSha.matches(sha)) {
            return Verdict.Invalide("empreinte de $nom absente du flux")
        }
        // A missing or non-numeric size reads as 0 and is rejected like a negative one.
        val taille = fichier.optLong("taille", 0L)
        if (taille <= 0) return Verdict.Invalide("taille de $nom invalide")
        // A missing or empty versionMinimale never forces the update. For example, installed 1.2.0
        // with minimum 1.3.0 gives imposee true.
        val minimale = o.optString("versionMinimale").ifEmpty { null }
        return Verdict.Disponible(
            Paquet(
                version = version,
                nom = nom,
                taille = taille,
                sha256 = sha.lowercase(),
                preversion = o.optBoolean("preversion"),
                imposee = minimale != null && MiseAJour.comparerVersions(installee, minimale) < 0,
                notes = o.optString("notes").take(1500),
            ),
        )
    }
}
