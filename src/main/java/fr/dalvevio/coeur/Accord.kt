/*
 * Immutable value record for a package entry: distant defaults to false, parMinute to 30 and
 * quotaDistant to 0.
 */
package fr.dalvevio.coeur

data class Accord(
    val paquet: String,
    val empreinte: String,
    val statut: StatutAcces,
    val nom: String,
    val le: Long,
    val distant: Boolean = false,
    val parMinute: Int = Consentement.PAR_MINUTE_DEFAUT,
    val quotaDistant: Long = 0L
)
