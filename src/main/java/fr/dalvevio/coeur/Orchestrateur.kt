/*
 * Decides whether a request runs on the phone's local runner or on a remote server, according to
 * its execution mode, and returns the origin that actually answered plus whether a fallback
 * happened. executer dispatches on the mode, enDistant runs the remote runner and records each
 * outcome in the shared etats so later availability checks see it, enLocal refuses to run without
 * a ready model, and versErreur turns remote failures into typed errors. Before any remote call,
 * availability and then the debit limit are checked with the injected clock.
 */
package fr.dalvevio.coeur

/**
 * Orchestrateur : choisit entre l'exécutant local et le distant.
 *
 * Entrée : une demande (Situation) + l'état des serveurs (disponibilité, débit)
 *          + les exécutants local/distant + le callback de morceaux.
 * Sortie : l'origine effective et le signal "repli effectué".
 *
 * Invariants :
 *  - confidentiel ⇒ aucun octet ne part ;
 *  - distant indisponible en AUTO ⇒ repli sur le local OU
 *    erreur typée DISTANT_INDISPONIBLE ;
 *  - le repli n'a lieu qu'AVANT le premier jeton ;
 *  - LOCAL ne bascule JAMAIS vers le distant.
 */
class Orchestrateur(
    private val etats: EtatServeurs,
    private val debit: FileDebit,
    private val horloge: () -> Long,
) {
    /** Les échecs du distant sont convertis en [ErreurDalvevio]. */
    suspend fun executer(
        s: Situation,
        local: Executant,
        distant: Executant,
        surMorceau: (String) -> Unit,
    ): Fin {
        // Needs a server, permission and a non-confidential request; a confidential request with a
        // server set still gives false, so AUTO stays local.
        val distantPossible = s.serveur != null && s.distantAutorise && !s.confidentiel

        return when (s.execution) {
            // LOCAL never checks the servers or the debit limit.
            Execution.LOCAL -> enLocal(s, local, surMorceau, repli = false)

            Execution.DISTANT -> {
                // Checked before distantPossible so a confidential request gets its own message,
                // even though both errors share the DISTANT_INTERDIT code.
                if (s.confidentiel) {
                    throw ErreurDalvevio(
                        Codes.DISTANT_INTERDIT,
                        "Demande confidentielle : elle ne quitte pas le téléphone.",
                    )
                }
                if (!distantPossible) {
                    throw ErreurDalvevio(
                        Codes.DISTANT_INTERDIT,
                        "Le distant n'est pas autorisé pour ce rôle ou cette app.",
                    )
                }
                val serveur = s.serveur!!
                // DISTANT never falls back, so an unusable server is an error, and the message
                // tells a revoked key apart from a plain outage.
                if (!etats.disponible(serveur, horloge())) {
                    val revoquee = etats.statut(serveur) == EtatServeurs.Statut.CLE_REVOQUEE
                    throw ErreurDalvevio(
                        Codes.DISTANT_INDISPONIBLE,
                        if (revoquee)
                            "Clé refusée par ${serveur.name} : à renouveler dans Dalvevio."
                        else
                            "${serveur.name} indisponible pour l'instant.",
                    )
                }
                // debit.prendre is reached only once the server is known to be available.
                if (!debit.prendre(serveur, horloge())) {
                    throw ErreurDalvevio(
                        Codes.OCCUPE,
                        "Trop de demandes vers ${serveur.name} : réessaie dans un instant.",
                    )
                }
                // enDistant has already updated etats before rethrowing, so the only thing left
                // here is converting the failure.
                try {
                    enDistant(serveur, distant, surMorceau)
                } catch (e: EchecDistant) {
                    throw versErreur(e)
                }
                Fin(serveur, repliEffectue = false)
            }

            Execution.AUTO -> {
                // Local runs unless remote is possible and local is insufficient; with
                // localInsuffisant false, local runs even when a server is available.
                if (!distantPossible || !s.localInsuffisant) {
                    enLocal(s, local, surMorceau, repli = false)
                } else {
                    val serveur = s.serveur!!
                    // The && short-circuits, so debit.prendre is not called for an unavailable
                    // server.
                    val utilisable = etats.disponible(serveur, horloge()) &&
                        debit.prendre(serveur, horloge())
                    if (!utilisable) {
                        // Serveur indisponible ou saturé : le local prend le relais.
                        enLocal(s, local, surMorceau, repli = true, siAbsent = Codes.DISTANT_INDISPONIBLE)
                    } else
                        try {
                            enDistant(serveur, distant, surMorceau)
                            Fin(serveur, repliEffectue = false)
                        } catch (e: EchecDistant) {
                            // Falls back only if no token reached surMorceau yet and the route was
                            // not refused; a mid-stream cut or REFUSE goes through versErreur
                            // instead.
                            if (e.avantPremierJeton && e.genre != EchecDistant.Genre.REFUSE) {
                                enLocal(s, local, surMorceau, repli = true, siAbsent = Codes.DISTANT_INDISPONIBLE)
                            } else {
                                throw versErreur(e)
                            }
                        }
                }
            }
        }
    }

    private suspend fun enDistant(
        serveur: Origine,
        distant: Executant,
        surMorceau: (String) -> Unit,
    ) {
        try {
            distant.executer(surMorceau)
            etats.succes(serveur)
        } catch (e: EchecDistant) {
            // The server state is updated per failure kind: a revoked key is marked, LIMITE passes
            // the retry delay, INDISPONIBLE counts only before the first token, and REFUSE leaves
            // the state untouched.
            when (e.genre) {
                EchecDistant.Genre.CLE_REVOQUEE -> etats.cleRevoquee(serveur)
                EchecDistant.Genre.LIMITE -> etats.echec(serveur, horloge(), e.reessayerApresMs)
                EchecDistant.Genre.INDISPONIBLE ->
                    if (e.avantPremierJeton) etats.echec(serveur, horloge())
                EchecDistant.Genre.REFUSE -> Unit
            }
            // Rethrows the original failure so executer can still read avantPremierJeton and
            // genre.
            throw e
        }
    }

    private suspend fun enLocal(
        s: Situation,
        local: Executant,
        surMorceau: (String) -> Unit,
        repli: Boolean,
        siAbsent: String? = null, // code exact en l'absence de modèle en repli
    ): Fin {
        if (!s.localPret) {
            // In a fallback, siAbsent replaces the model codes, so the user sees
            // DISTANT_INDISPONIBLE instead of MODELE_ABSENT.
            val code = siAbsent
                ?: if (s.localEnTelechargement) Codes.EN_TELECHARGEMENT else Codes.MODELE_ABSENT
            throw ErreurDalvevio(
                code,
                if (code == Codes.DISTANT_INDISPONIBLE)
                    "Serveur indisponible et aucun modèle local prêt."
                else
                    "Aucun modèle local prêt pour ce rôle.",
            )
        }
        local.executer(surMorceau)
        return Fin(Origine.LOCAL, repliEffectue = repli)
    }

    private fun versErreur(e: EchecDistant): ErreurDalvevio = when {
        // This check comes first, so any failure after the first token becomes INTERROMPU; a
        // mid-stream LIMITE, for example, does not become OCCUPE.
        !e.avantPremierJeton -> ErreurDalvevio(Codes.INTERROMPU, "Réponse du serveur interrompue : ${e.message}")
        e.genre == EchecDistant.Genre.LIMITE -> ErreurDalvevio(
            Codes.OCCUPE, "Le serveur limite le débit : réessaie dans un instant.",
        )
        e.genre == EchecDistant.Genre.REFUSE -> ErreurDalvevio(
            Codes.ERREUR, "Route refusée par le relais (403) : ${e.message}",
        )
        else -> ErreurDalvevio(Codes.DISTANT_INDISPONIBLE, e.message ?: "Serveur indisponible")
    }
}
