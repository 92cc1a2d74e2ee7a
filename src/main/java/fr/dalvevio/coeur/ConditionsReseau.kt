package fr.dalvevio.coeur

/**
 * Conditions réseau/énergie observées à t, séparées de la règle pure
 * pour tester la décision sans réseau ni capteurs.
 */
data class ConditionsReseau(
    val wifi: Boolean,
    val branche: Boolean,
    /** -1 = niveau absent (appareil sans capteur, lecture échouée). */
    val batterie: Int,
)
