package fr.dalvevio.coeur

/** Statut d'accès. */
enum class StatutAcces { AUTORISE, EN_ATTENTE, REFUSE, INCONNU }
