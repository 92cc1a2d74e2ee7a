/*
 * Turns observed network and power conditions into a go/no-go decision. permis is raison returning
 * null, so the two always agree.
 */
package fr.dalvevio.coeur

/**
 * Règle PURE du mode de transfert :
 *  - Wi-Fi requis ;
 *  - secteur requis ;
 *  - niveau batterie au-dessus du plancher, s'il est fixé.
 * Une donnée ABSENTE (-1) n'empêche jamais : un appareil sans lecture
 * fiable n'est pas puni.
 */
object Conditions {

    fun permis(c: ConditionsReseau, batterieMin: Int?): Boolean {
        return raison(c, batterieMin) == null
    }

    /**
     * Motif lisible de l'attente, ou null si le travail peut partir.
     * Ordre fixé : le Wi-Fi d'abord, le secteur ensuite, la batterie en dernier.
     */
    fun raison(c: ConditionsReseau, batterieMin: Int?): String? = when {
        !c.wifi -> "En attente du Wi-Fi"
        !c.branche -> "En attente du secteur"
        // A negative reading skips the floor check. With a floor of 20, a reading of 15 waits,
        // while 20 and -1 both pass.
        batterieMin != null && c.batterie >= 0 && c.batterie < batterieMin ->
            "Batterie sous $batterieMin %"
        else -> null
    }
}
