/*
 * Example: reads a catalogue JSON file and the demands given as app:ROLE:NIVEAU, then prints the
 * download plan that the core builds for them.
 */
package fr.dalvevio.exemple

import fr.dalvevio.coeur.Catalogue
import fr.dalvevio.coeur.MiseAJour
import fr.dalvevio.coeur.Niveau
import fr.dalvevio.coeur.Registre
import fr.dalvevio.coeur.Role
import java.io.File
import kotlin.system.exitProcess

/** Usage : `<catalogue.json> app:ROLE:NIVEAU…` */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("Usage : <catalogue.json> app:ROLE:NIVEAU…")
        exitProcess(2)
    }
    val catalogue = Catalogue.lire(File(args[0]).readText(Charsets.UTF_8))
    // Demandes par app : app → rôle → niveau.
    val demandes = args.drop(1).map { it.split(':') }
        .groupBy({ it[0] }, { Role.valueOf(it[1]) to Niveau.valueOf(it[2]) })
        .mapValues { (_, l) -> l.toMap() }
    val plan = Registre.planifier(catalogue, Registre.effectives(demandes, MiseAJour.PAQUET_ATTENDU))

    println("Catalogue ${catalogue.version} : ${plan.variantes.size} variante(s) à préparer")
    plan.variantes.forEach { println("  ${it.id} (${it.famille}, ${it.niveau}) : ${it.taille} octets") }
    println("Fichiers :")
    plan.fichiers.forEach { println("  $it : ${plan.compteur(it)} app(s)") }
    println("Demandes non satisfaites :")
    if (plan.insatisfaites.isEmpty()) println("  aucune")
    plan.insatisfaites.forEach { println("  ${it.app} ${it.role} ${it.niveau}") }
}
