/*
 * Converts token counts handled locally into euros saved and formats them for display. depuis
 * takes the LOCAL cumul from the registry from a given date onward.
 */
package fr.dalvevio.coeur

import java.time.LocalDate
import java.util.Locale

/**
 * Le prix d'un jeton cloud : ce que le local fait économiser par jeton traité.
 */
object Economies {
    const val EUROS_PAR_JETON = 0.0001495

    /**
     * Negative counts count as 0; e.g. 10,000 tokens give 1.495 €.
     */
    fun euros(jetons: Long): Double = jetons.coerceAtLeast(0) * EUROS_PAR_JETON

    fun depuis(registre: Map<CleConso, Cumul>, depuis: LocalDate): Economie {
        val local = Consommation.parOrigine(registre, depuis)[Origine.LOCAL] ?: Cumul()
        return Economie(local.demandes, local.jetons, euros(local.jetons), local.estimees > 0)
    }

    fun aujourdhui(registre: Map<CleConso, Cumul>, jour: LocalDate): Economie =
        depuis(registre, jour)

    fun trenteJours(registre: Map<CleConso, Cumul>, jour: LocalDate): Economie =
        depuis(registre, jour.minusDays(29))

    /** Affichage discret : "0 €", "< 0,01 €" sous le centime, sinon "12,40 €",
     *  préfixé "≈ " quand une partie est estimée. */
    fun format(e: Economie): String {
        val prefixe = if (e.approx) "≈ " else ""
        return when {
            e.jetons <= 0 -> "0 €"
            // Amounts above zero but below one cent, like the 0 € case, never get the ≈ prefix.
            e.euros < 0.01 -> "< 0,01 €"
            else -> prefixe + "%.2f €".format(Locale.FRANCE, e.euros)
        }
    }
}
