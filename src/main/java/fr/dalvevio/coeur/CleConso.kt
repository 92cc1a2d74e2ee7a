package fr.dalvevio.coeur

import java.time.LocalDate

/** Clé d'une ligne de consommation : même paquet + origine + jour ⇒ même compteur. */
data class CleConso(val paquet: String, val origine: Origine, val jour: LocalDate)
