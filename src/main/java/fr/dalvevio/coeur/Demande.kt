package fr.dalvevio.coeur

/** Une demande d'accès au modèle : qui demande, avec quel rôle et quel niveau. */
data class Demande(
    val app: String,
    val role: Role,
    val niveau: Niveau,
)
