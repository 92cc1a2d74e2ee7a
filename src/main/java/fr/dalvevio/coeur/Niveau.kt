/*
 * Serving levels, lightest first; ECONOME caps service at LEGER.
 */
package fr.dalvevio.coeur

enum class Niveau { LEGER, STANDARD, LOURD }
