/*
 * Decides locally what a GitHub collaborator check means for the device. apres turns an HTTP
 * status into the next Etat, utilisable and verificationDue judge that state against timestamps,
 * and message gives the user's text. The clock is always passed in, so every result depends only
 * on the arguments.
 */
package fr.dalvevio.coeur

import java.time.Duration
import java.time.Instant

/**
 * Vérification du compte GitHub comme collaborateur d'un dépôt.
 *
 * Logique PURE : aucun appel réseau ici.
 */
object Compte {

    /** Intervalle entre deux re-vérifications. */
    val INTERVALLE: Duration = Duration.ofHours(24)

    /**
     * Grâce hors-ligne : dépassé, l'accès n'a pas été vérifié depuis trop
     * longtemps.
     */
    val GRACE: Duration = Duration.ofDays(30)

    /** URL de l'API GitHub du dépôt [depot]. */
    fun url(depot: String): String = "https://api.github.com/repos/$depot"

    /** État du compte sur l'appareil. */
    enum class Etat { ABSENT, VERIFIE, REFUSE, A_RECONNECTER }

    /**
     * Nouvel état déduit d'une vérification, conservatrice : jamais de
     * basculement sur l'incertain. 200 = vérifié ; 404/403 = refusé ; 401
     * = jeton invalide ; tout autre code (ou null) conserve l'état courant.
     */
    fun apres(code: Int?, precedent: Etat): Etat = when (code) {
        200 -> Etat.VERIFIE
        401 -> Etat.A_RECONNECTER
        // 403 and 404 both count as refusal. An unlisted code such as 500 keeps precedent, so a
        // VERIFIE account stays VERIFIE through a server fault.
        403, 404 -> Etat.REFUSE
        else -> precedent // réseau (null) ou code inattendu → incertain
    }

    /**
     * Le compte est-il utilisable ? VERIFIE et A_RECONNECTER le restent
     * jusqu'à [GRACE] depuis la dernière vérification réussie. ABSENT et
     * REFUSE ne permettent rien.
     */
    fun utilisable(etat: Etat, verifieLe: Instant?, maintenant: Instant): Boolean {
        if (etat != Etat.VERIFIE && etat != Etat.A_RECONNECTER) return false
        val cible = verifieLe ?: return false
        // A check time more than five minutes in the future is rejected. The 300-second margin
        // tolerates small clock skew.
        if (cible.isAfter(maintenant.plusSeconds(300))) return false // date aberrante : prudence
        // The comparison is strict: verified 29 days ago gives true, while exactly 30 days ago
        // gives false.
        return Duration.between(cible, maintenant) < GRACE
    }

    /**
     * Une re-vérification est-elle due ? État autre que VERIFIE → oui ;
     * jamais tentée → oui ; horloge reculée → oui ; sinon oui après [INTERVALLE].
     */
    fun verificationDue(derniere: Instant?, maintenant: Instant, etat: Etat = Etat.VERIFIE): Boolean {
        if (etat != Etat.VERIFIE) return true
        // A last check later than now means the clock moved back, so a recheck is forced instead
        // of waiting out the interval.
        if (derniere == null || derniere.isAfter(maintenant)) return true
        // The comparison is inclusive, so at exactly 24 hours the check is already due.
        return Duration.between(derniere, maintenant) >= INTERVALLE
    }

    /** Message d'état pour l'usager (réglages Dalvevio). */
    fun message(etat: Etat, depot: String): String = when (etat) {
        Etat.ABSENT ->
            "Aucun compte connecté : Dalvevio fonctionne sur le téléphone. " +
                "Un compte sert seulement à la communauté et aux mises à jour."
        Etat.VERIFIE -> "Compte vérifié : propriétaire ou collaborateur de $depot."
        Etat.REFUSE ->
            "Ce compte GitHub n'est pas collaborateur du dépôt $depot : " +
                "pas de mises à jour par GitHub. Dalvevio reste utilisable sur le téléphone."
        Etat.A_RECONNECTER ->
            "Ton accès GitHub a expiré : reconnecte GitHub dans Dalvevio " +
                "(les apps restent servies quelques jours)."
    }
}
