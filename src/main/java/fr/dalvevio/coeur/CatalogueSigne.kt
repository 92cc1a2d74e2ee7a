/*
 * Accepts or refuses a signed catalogue envelope. verifier wraps controler so that no exception
 * escapes. controler stops at the first failing check, in this order: key, signature, parsing,
 * base, files, version floor, app compatibility. The signature covers the raw text before
 * Catalogue.lire ever parses it.
 */
package fr.dalvevio.coeur

import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object CatalogueSigne {

    fun verifier(
        env: EnveloppeSignee,
        cles: List<ClePublique>,
        contexte: Contexte,
    ): VerdictCatalogue = try {
        controler(env, cles, contexte)
    } catch (_: Exception) {
        // Entrée hostile (JSON malformé, typage imprévu…) : refus, jamais d'exception remontée.
        refus(Raison.FORMAT, "Catalogue illisible.")
    }

    private fun refus(raison: Raison, message: String): VerdictCatalogue =
        VerdictCatalogue.Refuse(raison, message)

    private fun controler(
        env: EnveloppeSignee,
        cles: List<ClePublique>,
        contexte: Contexte,
    ): VerdictCatalogue {
        // 1. Clé connue.
        val cle = cles.firstOrNull { it.id == env.cle }
            ?: return refus(Raison.CLE_INCONNUE, "Clé de signature inconnue : ${env.cle}.")

        // 2. Signature Ed25519 sur les octets exacts du catalogue.
        val octetsSignature = try {
            // Text that is not valid Base64 makes the decoder throw IllegalArgumentException,
            // which is reported as a signature fault rather than a format fault.
            Base64.getDecoder().decode(env.signature)
        } catch (_: IllegalArgumentException) {
            return refus(Raison.SIGNATURE, "Signature illisible.")
        }
        // The exact UTF-8 bytes of the text are what was signed, so any re-encoding or whitespace
        // change invalidates the envelope.
        if (!signatureValide(cle, env.catalogue.toByteArray(Charsets.UTF_8), octetsSignature)) {
            return refus(Raison.SIGNATURE, "Signature invalide.")
        }

        // 3. Structure du catalogue authentifié.
        val catalogue = try {
            Catalogue.lire(env.catalogue)
        } catch (_: Exception) {
            return refus(Raison.FORMAT, "Catalogue illisible.")
        }

        // 4. La base pointe un dépôt LiquidAI et une révision figée. Un préfixe LiquidAI sans
        //    SHA exact n'est pas assez précis : il décrit un dépôt mutable, pas un contenu.
        if (!BASE.matches(catalogue.base)) {
            // A base ending in /resolve/main/ matches the owner pattern but has no 40-hex
            // revision, so it is refused as REVISION. A different host or owner is refused as
            // BASE.
            return if (BASE_LIQUIDAI.matches(catalogue.base)) {
                refus(Raison.REVISION, "La base ne désigne pas une révision figée (40 caractères hexadécimaux).")
            } else {
                refus(Raison.BASE, "La base doit pointer https://huggingface.co/LiquidAI/.")
            }
        }

        // 5. Noms de fichiers sûrs, tailles et empreintes valides.
        val fichiers = catalogue.variantes.flatMap { it.fichiers }
        for (f in fichiers) {
            // NOM alone would accept "." and ".." because dots are allowed, so those two names are
            // excluded here.
            if (!NOM.matches(f.nom) || f.nom == "." || f.nom == "..") {
                return refus(Raison.FICHIER, "Nom de fichier invalide : ${f.nom}.")
            }
            if (f.taille <= 0L) {
                return refus(Raison.FICHIER, "Taille invalide pour ${f.nom}.")
            }
            if (!SHA256.matches(f.sha256)) {
                return refus(Raison.FICHIER, "SHA-256 invalide pour ${f.nom}.")
            }
        }

        // 6. Anti-rollback : une version sous le plancher signerait un catalogue périmé.
        if (catalogue.version < contexte.versionMinimale) {
            return refus(Raison.VERSION_TROP_BASSE, "Version ${catalogue.version} sous le plancher ${contexte.versionMinimale}.")
        }

        // A variant without appMin suits every app. With appMin "1.4", an app at "1.4.0" compares
        // equal and is kept.
        val compatibles = catalogue.variantes.filter { v ->
            val min = v.appMin
            min == null || comparerVersions(contexte.versionApp, min) >= 0
        }
        if (compatibles.isEmpty()) {
            return refus(Raison.INCOMPATIBLE, "Aucune variante compatible avec l'app ${contexte.versionApp}.")
        }
        return VerdictCatalogue.Valide(
            Catalogue(catalogue.version, compatibles, catalogue.publie, catalogue.base),
        )
    }

    private fun signatureValide(cle: ClePublique, message: ByteArray, signature: ByteArray): Boolean = try {
        // An Ed25519 public key is 32 bytes and a signature is 64. Other lengths are refused
        // before the signer sees them, and any exception also yields false.
        if (cle.octets.size != 32 || signature.size != 64) {
            false
        } else {
            // A fresh signer on each call means no buffered message is shared between calls on
            // this singleton.
            val verifieur = Ed25519Signer()
            verifieur.init(false, Ed25519PublicKeyParameters(cle.octets, 0))
            verifieur.update(message, 0, message.size)
            verifieur.verifySignature(signature)
        }
    } catch (_: Exception) {
        false
    }

    /** Base des fichiers : un dépôt officiel, propriétaire et dépôt compris, sur une SHA figée. */
    private val BASE = Regex("^https://huggingface\\.co/LiquidAI/(?!\\.{1,2}/)[A-Za-z0-9._-]+/resolve/[0-9a-f]{40}/$")
    /**
     * Applies the same host, owner and repository rules but accepts anything after resolve/. It
     * serves only to tell a mutable revision apart from a wrong base.
     */
    private val BASE_LIQUIDAI = Regex("^https://huggingface\\.co/LiquidAI/(?!\\.{1,2}/)[A-Za-z0-9._-]+/resolve/.*")

    /** Un seul composant de chemin, sans répertoire parent. */
    private val NOM = Regex("^[A-Za-z0-9._-]+$")

    /**
     * Requires exactly 64 lowercase hex characters, so an uppercase digest is refused.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /** Compare terme à terme des versions sémantiques ("1.4.2" vs "2") : <0, 0 ou >0. */
    internal fun comparerVersions(a: String, b: String): Int {
        val pa = parts(a)
        val pb = parts(b)
        // Missing trailing components count as 0, so "1.4" equals "1.4.0". Components compare
        // numerically, so "1.10" is above "1.9".
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val da = pa.getOrElse(i) { 0 }
            val db = pb.getOrElse(i) { 0 }
            if (da != db) return da.compareTo(db)
        }
        return 0
    }

    /**
     * Each component keeps only its leading digits: "3-beta" gives 3. A component with no leading
     * digit, or one too large for an Int, gives 0.
     */
    private fun parts(v: String): List<Int> =
        v.split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}
