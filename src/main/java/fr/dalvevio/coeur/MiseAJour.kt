/*
 * Decides whether a newer release of the app can be offered and installed, with no Android
 * dependency. analyserRelease or choisirRelease turn GitHub release JSON into a Release through
 * lireRelease and analyserAssets. evaluer then checks the version, the exactly named APK asset and
 * a SHA-256 string, and its Disponible state carries a Version. After download, controler checks
 * that Version against the file's size and hash and the InfosApk read from it, ending with the
 * fixed package name and signer certificate. The remaining helpers compare versions, extract
 * hashes, schedule checks and build user-facing text.
 */
package fr.dalvevio.coeur

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mise à jour automatique de Dalvevio : logique pure, sans Android.
 *
 * Sécurité : l'APK téléchargé est comparé à des valeurs FIXES : l'empreinte
 * SHA-256 publiée avec la Release et, en dur, le paquet, la taille maximale et
 * le certificat de signature attendus.
 */
object MiseAJour {
    const val DEPOT = "auteur-exemple/dalvevio"
    const val URL_RELEASES = "https://api.github.com/repos/$DEPOT/releases?per_page=30"
    const val URL_RELEASE_LATEST = "https://api.github.com/repos/$DEPOT/releases/latest"
    const val PAGE_RELEASES = "https://github.com/$DEPOT/releases/latest"

    /**
     * Minimum gap between two automatic checks, read by verificationDue; a gap of exactly 24 hours
     * already counts as due.
     */
    val INTERVALLE_VERIFICATION: Duration = Duration.ofHours(24)

    const val PAQUET_ATTENDU = "fr.dalvevio.android"
    const val CERTIFICAT_ATTENDU = "0dec7a57e7d333c6c857ab88d0024d977244d6d11fbdaeae9cf7633ec4c9b428"

    /**
     * 250 MiB, that is 262,144,000 bytes; evaluer applies it to the announced size and controler
     * to the file size, and both also reject zero.
     */
    const val TAILLE_APK_MAX = 250L * 1024 * 1024

    data class Asset(val id: Long, val nom: String, val taille: Long)

    /** Version candidate : de quoi télécharger l'APK de CETTE release puis le vérifier. */
    data class Version(
        val versionName: String,
        val tag: String,
        val notes: String?,
        val assetApkId: Long,
        val taille: Long,
        val sha256: String?,
    )

    /** Une release publiée sur GitHub pour le dépôt. */
    data class Release(
        val tag: String,
        val versionName: String,
        val notes: String?,
        val date: Instant?,
        val assets: List<Asset>,
    )

    /**
     * Result of evaluer: AJour when the candidate is not newer, Refusee with a readable reason, or
     * Disponible with everything the download needs.
     */
    sealed interface Etat {
        data object AJour : Etat
        data class Disponible(val version: Version) : Etat
        data class Refusee(val versionName: String, val raison: String) : Etat
    }

    /**
     * Asset URL built from an asset id such as Version.assetApkId.
     */
    fun urlAsset(id: Long) = "https://api.github.com/repos/$DEPOT/releases/assets/$id"

    /**
     * Any parse failure yields null instead of an exception, and a draft or prerelease object also
     * yields null, whatever the channel.
     */
    fun analyserRelease(corps: String): Release? = try {
        val j = JSONObject(corps)
        // Ne jamais proposer une release en brouillon ou en pré-version.
        if (!j.optBoolean("draft") && !j.optBoolean("prerelease")) lireRelease(j) else null
    } catch (e: Exception) {
        null
    }

    /**
     * Choisit LOCALEMENT la bonne release sur la page d'historique, selon le
     * canal : on ne garde que celles publiées (ni brouillon, et, hors bêta, ni
     * pré-version), puis on prend celle de plus haute version.
     */
    fun choisirRelease(json: String, canal: CanalApp): Release? = try {
        // A body that is not a JSON array throws here and comes out as null through the catch.
        val a = JSONArray(json)
        (0 until a.length())
            .mapNotNull { a.optJSONObject(it) }
            .filter {
                !it.optBoolean("draft") &&
                    (canal == CanalApp.BETA || !it.optBoolean("prerelease"))
            }
            .mapNotNull { lireRelease(it) }
            // Garde par STRICTE supériorité : à versions égales, le premier gagne.
            .fold(null) { meilleure: Release?, r ->
                if (meilleure == null || comparerVersions(r.versionName, meilleure.versionName) > 0) r else meilleure
            }
    } catch (e: Exception) {
        null
    }

    private fun lireRelease(j: JSONObject): Release? {
        // A missing or blank tag_name makes the release unusable, so the mapNotNull in
        // choisirRelease drops it.
        val tag = j.optString("tag_name").trim().takeIf { it.isNotEmpty() } ?: return null
        // Tag, version name and notes are cut to 60, 40 and 1500 characters, and an unparsable
        // published_at becomes a null date rather than rejecting the release.
        return Release(
            tag = tag.take(60),
            versionName = tag.removePrefix("v").removePrefix("V").take(40),
            notes = j.optString("body").takeIf { it.isNotBlank() }?.take(1500),
            date = j.optString("published_at").takeIf { it.isNotBlank() }
                ?.let { runCatching { Instant.parse(it) }.getOrNull() },
            assets = analyserAssets(j.optJSONArray("assets")),
        )
    }

    private fun analyserAssets(a: JSONArray?): List<Asset> = buildList {
        if (a == null) return@buildList
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // A missing id defaults to 0 and is skipped just below, so no asset without a positive
            // id and a name reaches the list.
            val id = o.optLong("id", 0)
            val nom = o.optString("name")
            if (id <= 0 || nom.isEmpty()) continue
            // A missing state counts as uploaded; any other state is excluded.
            if (o.optString("state", "uploaded") != "uploaded") continue
            // A missing size is kept as 0, and evaluer later refuses an APK with that size.
            add(Asset(id, nom, o.optLong("size", 0)))
        }
    }

    /** L'APK de CETTE version, d'après son nom EXACT (pas deviné). */
    fun choisirApk(r: Release): Asset? =
        r.assets.firstOrNull { it.nom == "dalvevio-${r.versionName}.apk" }

    /** Le fichier d'empreinte PROPRE À CE TAG, cherché par son NOM EXACT, comme l'APK. */
    fun choisirSha256(r: Release): Asset? =
        r.assets.firstOrNull { it.nom == "dalvevio-${r.versionName}.apk.sha256" }

    /**
     * Extrait la première empreinte SHA-256 (64 hex non collés à d'autres hex)
     * d'un texte, en minuscules ; null si aucune.
     */
    fun extraireSha256(texte: String?): String? {
        if (texte == null) return null
        // The lookarounds reject a 64-character window that touches further hex, so a run of 65
        // hex characters gives no match at all.
        return Regex("(?<![0-9a-fA-F])$motifSha256(?![0-9a-fA-F])").find(texte)?.value?.lowercase(Locale.ROOT)
    }

    private val motifSha256 = Regex("[0-9a-fA-F]{64}")

    /**
     * Compare « 0.1.0 » à « 0.2.3-alpha.1+branch... » : négatif si a < b, 0 si
     * égal, positif si a > b. Compare les segments numériques un à un (absent
     * = 0) ; préfixe « v » et suffixe (-alpha, +branch) ignorés.
     */
    fun comparerVersions(a: String, b: String): Int {
        // Example: 1.10 against 1.9.5 gives [1,10] and [1,9,5], and index 1 decides with 10 > 9,
        // so the result is positive; 1.2 against 1.2.0 returns 0 because a missing segment counts
        // as 0.
        val pa = morceaux(a)
        val pb = morceaux(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val va = pa.getOrElse(i) { 0 }
            val vb = pb.getOrElse(i) { 0 }
            if (va != vb) return va.compareTo(vb)
        }
        return 0
    }

    /**
     * Only a lowercase v is removed here; non-digits inside a segment are dropped and an empty
     * segment counts as 0, so 2rc gives 2, x gives 0 and a number too large for Int also gives 0.
     */
    private fun morceaux(v: String): List<Int> =
        v.removePrefix("v").substringBefore('-').substringBefore('+')
            .split(".")
            .map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }

    /** Décide quoi faire d'un candidat : à jour, téléchargeable, ou refusé (avec la raison). */
    fun evaluer(r: Release, versionInstallee: String, sha256: String?): Etat {
        // A candidate that is equal or older is AJour, never Refusee.
        if (comparerVersions(r.versionName, versionInstallee) <= 0) return Etat.AJour
        val apk = choisirApk(r)
            ?: return Etat.Refusee(r.versionName, "APK dalvevio-${r.versionName}.apk absente de la Release")
        // matches requires the whole string to be exactly 64 hex characters; it is stored
        // lowercased so controler can compare bytes directly.
        if (sha256 == null || !motifSha256.matches(sha256)) {
            return Etat.Refusee(r.versionName, "empreinte sha256 absente de la Release")
        }
        // This checks the size announced in the asset list, so the 0 from a missing size is
        // refused here.
        if (apk.taille <= 0 || apk.taille > TAILLE_APK_MAX) {
            return Etat.Refusee(r.versionName, "taille de l'APK invalide")
        }
        return Etat.Disponible(Version(r.versionName, r.tag, r.notes, apk.id, apk.taille, sha256.lowercase(Locale.ROOT)))
    }

    /** Ce qu'on peut lire du paquet dont on s'apprête à proposer l'installation. */
    data class InfosApk(
        val paquet: String?,
        val versionCode: Long,
        val versionName: String?,
        val certificats: List<String>, // SHA-256 de chaque signataire, en hex
        val plusieursSignataires: Boolean,
    )

    sealed interface Controle {
        data object Ok : Controle
        data class Refuse(val raison: String) : Controle
    }

    /**
     * Dernier rempart, fichier en main : taille, empreinte attendue, puis ce
     * qui a été lu dans l'APK — paquet, version, signataire.
     */
    fun controler(
        attendue: Version,
        tailleFichier: Long,
        sha256Fichier: String,
        infos: InfosApk?,
        versionCodeInstalle: Long,
    ): Controle {
        // Size checks run before the hash and APK details; an announced size of 0 skips the
        // exact-size check, but the range check still applies.
        if (tailleFichier <= 0 || tailleFichier > TAILLE_APK_MAX) {
            return Controle.Refuse("taille du fichier invalide")
        }
        if (attendue.taille > 0 && tailleFichier != attendue.taille) {
            return Controle.Refuse("taille différente de celle annoncée")
        }
        val shaAttendu = attendue.sha256
        // The file hash is lowercased here and the expected one was lowercased in evaluer, so a
        // difference in case alone never causes a refusal.
        if (shaAttendu == null || !sha256Fichier.lowercase(Locale.ROOT).egal(shaAttendu)) {
            return Controle.Refuse("empreinte sha256 différente")
        }
        if (infos == null) return Controle.Refuse("APK illisible")
        if (infos.paquet != PAQUET_ATTENDU) return Controle.Refuse("ce n'est pas l'app Dalvevio")
        // versionCode must be strictly greater than the installed one, so reinstalling the same
        // build is refused.
        if (infos.versionCode <= versionCodeInstalle) {
            return Controle.Refuse("version pas plus récente que celle installée")
        }
        // A null versionName is accepted; otherwise it must equal the announced name segment by
        // segment, so 1.2 and 1.2.0 match.
        if (infos.versionName != null &&
            comparerVersions(infos.versionName, attendue.versionName) != 0
        ) {
            return Controle.Refuse("version différente de celle annoncée")
        }
        // On exige un seul signataire, puis on l'identifie.
        if (infos.plusieursSignataires || infos.certificats.size != 1) {
            return Controle.Refuse("signature inattendue (un seul certificat admis)")
        }
        // The single signer digest is lowercased before the byte comparison with the fixed
        // lowercase constant.
        if (!infos.certificats.single().lowercase(Locale.ROOT).egal(CERTIFICAT_ATTENDU)) {
            return Controle.Refuse("certificat de signature inattendu")
        }
        return Controle.Ok
    }

    // Comparaison en temps constant, pour les empreintes.
    private fun String.egal(autre: String): Boolean =
        MessageDigest.isEqual(toByteArray(Charsets.US_ASCII), autre.toByteArray(Charsets.US_ASCII))

    /**
     * Each byte becomes two lowercase hex digits; a negative Byte is printed in its unsigned form,
     * so -1 gives ff.
     */
    fun sha256Hex(octets: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(octets).joinToString("") { "%02x".format(it) }

    /** Faut-il revérifier ? Seulement si ça date (ou jamais, ou horloge incohérente) ou si demandé. */
    fun verificationDue(derniere: Instant?, maintenant: Instant, forcee: Boolean = false): Boolean {
        // A forced check, or one with no previous check, is always due.
        if (forcee || derniere == null) return true
        if (derniere.isAfter(maintenant)) return true // horloge reculée : on ne bloque pas
        // 24 hours or more since the last check returns true; 23 h 59 returns false.
        return Duration.between(derniere, maintenant) >= INTERVALLE_VERIFICATION
    }

    /** Message utilisateur pour un code d'erreur GitHub. */
    fun messageErreur(code: Int): String = when (code) {
        // Codes are matched one by one; every 5xx shares one message, and any other code falls to
        // a generic text that includes the code.
        401 -> "Ton accès GitHub n'est plus valable : reconnecte GitHub."
        403, 404 -> "Les nouvelles versions ne sont pas encore visibles : ajoute le dépôt auteur-exemple/dalvevio à la GitHub App de Alex. En attendant, « Page des versions »."
        429 -> "GitHub limite les demandes pour le moment : réessaie plus tard."
        in 500..599 -> "GitHub est indisponible (code $code) : réessaie plus tard."
        else -> "GitHub a répondu $code : mise à jour non vérifiée."
    }

    const val MESSAGE_SANS_JETON = "Connecte GitHub (bouton ci-dessous) pour chercher les mises à jour de Dalvevio."
    const val MESSAGE_HORS_LIGNE = "Hors ligne : mise à jour non vérifiée."

    /**
     * On ne garde que la partie « quoi de neuf » des notes de publication,
     * avant le bloc « APK signé ». Chaîne vide ou null → rien à afficher.
     */
    fun resumeNouveautes(notes: String?): String? {
        // Windows line endings are normalised first so that the blank line before APK signé is
        // found; if that marker is missing, the whole trimmed text is kept.
        val tronque = notes?.replace("\r\n", "\n")?.trim()?.substringBefore("\n\nAPK signé")?.trim()
        return tronque?.takeIf { it.isNotEmpty() }
    }

    /** « 512 Ko » / « 11,9 Mo » : la taille qu'on va télécharger. */
    fun tailleLisible(octets: Long): String {
        // Below 1 MiB the size is rounded up to whole Ko, so 1 byte gives 1 Ko and 0 gives 0 Ko;
        // above that, one decimal with a French comma is used, so 12,477,890 bytes gives 11,9 Mo.
        if (octets < 1_048_576) return "${(octets + 1023) / 1024} Ko"
        return "%.1f Mo".format(Locale.FRANCE, octets / 1_048_576.0)
    }

}
