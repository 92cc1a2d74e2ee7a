package fr.dalvevio.coeur

import java.io.IOException

/** Réponse HTTP 416 : la plage demandée est refusée. */
internal class PlageRefusee : IOException("HTTP 416")
