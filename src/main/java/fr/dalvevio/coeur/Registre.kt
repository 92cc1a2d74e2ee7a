/*
 * Turns each app's role and level requests into a download plan without duplicates, then picks
 * which catalogue variant to serve given the files actually present. effectives and niveauDe raise
 * an app's level to the highest level dalvevio itself asks for, and effectives also caps it by an
 * optional ceiling. planifier resolves each Demande through the catalogue. pour and servies fall
 * back within the same family when files are missing. Every method reads only its arguments and
 * keeps no state.
 */
package fr.dalvevio.coeur

object Registre {

    /**
     * Fusionne tous les besoins des applications en un **plan sans doublon**.
     *
     * — Chaque besoin est satisfait par la variante que choisit le catalogue.
     * — Deux besoins satisfaits par la même variante partagent les mêmes fichiers → téléchargés **une seule fois**.
     * — Les références retracent, pour chaque fichier, les applications qui l'utilisent.
     */
    fun planifier(catalogue: Catalogue, demandes: Collection<Demande>): Plan {
        // Requests the catalogue cannot satisfy are returned in the Plan instead of being dropped.
        val insatisfaites = mutableListOf<Demande>()
        // Ensemble ordonné : une même variante n'y figure qu'une fois
        val variantes = LinkedHashSet<Variante>()
        val references = mutableMapOf<String, MutableSet<String>>() // nom de fichier → apps qui l'utilisent

        demandes.forEach { d ->
            val v = catalogue.satisfaire(d.role, d.niveau)
            if (v == null) {
                insatisfaites += d
                return@forEach
            }
            // Adding a variant already in the set does nothing, so its files are planned once;
            // references still gain every app. Example: apps A and B both resolve to V with file
            // f, giving variantes {V} and f → {A, B}.
            variantes += v
            v.fichiers.forEach { f ->
                references.getOrPut(f.nom) { LinkedHashSet() } += d.app
            }
        }
        return Plan(variantes, references, insatisfaites)
    }

    /**
     * Fusionne les besoins des applications pour l'installation que [dalvevio] doit fournir.
     */
    fun effectives(
        demandes: Map<String, Map<Role, Niveau>>,
        dalvevio: String,
        plafond: Niveau? = null,
    ): List<Demande> {
        // Niveau plancher : le plus exigeant demandé par dalvevio lui-même.
        val plancher = demandes[dalvevio]?.values?.maxOrNull()

        // Only dalvevio's own entry is removed; if dalvevio made no requests, every entry counts as an
        // app.
        val apps = demandes.minus(dalvevio)
        if (apps.isEmpty()) {
            // Seul dalvevio : ses propres demandes, bornées par le plafond, sans plancher.
            val propres = demandes[dalvevio] ?: emptyMap()
            // Example: dalvevio alone asks level 3 with plafond 2, giving a single Demande at level
            // 2.
            return propres.map { (role, niveau) -> Demande(dalvevio, role, niveau.borne(plafond)) }.distinct()
        }
        // Plusieurs apps : chaque niveau demandé est relevé au plancher, puis borné par le plafond.
        return apps.flatMap { (app, sub) ->
            sub.map { (role, niveau) -> Demande(app, role, (if (plancher != null && plancher > niveau) plancher else niveau).borne(plafond)) }
        }
    }

    fun niveauDe(demandes: Map<String, Map<Role, Niveau>>, dalvevio: String, app: String, role: Role, defaut: Niveau): Niveau {
        // Niveau demandé par l'app pour ce rôle (sinon son plus haut niveau, sinon le défaut),
        // relevé au plus haut niveau demandé par dalvevio.
        val plancher = demandes[dalvevio]?.values?.maxOrNull()
        // The fallback order is the exact role, then the app's highest level for any role, then
        // defaut, for example when the app never named this role.
        val niveau = demandes[app]?.get(role) ?: demandes[app]?.values?.maxOrNull() ?: defaut
        return if (plancher != null && plancher > niveau) plancher else niveau
    }

    /**
     * Variante à utiliser pour une application.
     * Si un fichier de la variante voulue manque, on prend, dans la même famille et parmi les
     * variantes dont tous les fichiers sont présents, celle du plus petit niveau au moins égal ;
     * à défaut, celle du plus haut niveau.
     */
    fun pour(catalogue: Catalogue, presents: Set<String>, role: Role, niveau: Niveau): Variante? {
        // If no variant satisfies the level, the role's last listed variant is used; null only
        // when the role has none.
        val voisine = catalogue.satisfaire(role, niveau) ?: catalogue.pour(role).lastOrNull() ?: return null
        fun complète(v: Variante) = v.fichiers.all { it.nom in presents }
        if (complète(voisine)) return voisine
        val meilleures = catalogue.variantes
            .filter { it.famille == voisine.famille && complète(it) }
        // Example: voisine is at level 2 and the complete variants are at 1 and 3, so 3 is chosen;
        // with only 1 present, 1 is chosen; with none, null.
        return meilleures.filter { it.niveau >= voisine.niveau }.minByOrNull { it.niveau }
            ?: meilleures.maxByOrNull { it.niveau }
    }

    /**
     * Variante servie par famille : la variante complète de plus haut niveau parmi celles du plan ;
     * sinon la variante complète de plus haut niveau de la famille dans le catalogue.
     */
    fun servies(catalogue: Catalogue, plan: Plan, presents: Set<String>): Map<String, Variante> =
        plan.variantes.map { it.famille }.toSet().mapNotNull { famille ->
            val voulue = plan.variantes.filter { it.famille == famille }
            // Only variants already in the plan for this family count here.
            val exacte = voulue.filter { complète(presents, it) }.maxByOrNull { it.niveau }
            // Used only when no planned variant is complete; a family with neither is left out of
            // the map by mapNotNull.
            val repli = catalogue.variantes
                .filter { it.famille == famille && complète(presents, it) }
                .maxByOrNull { it.niveau }
            (exacte ?: repli)?.let { famille to it }
        }.toMap()

    /**
     * Only lowers a level; a null plafond leaves every level as is.
     */
    private fun Niveau.borne(plafond: Niveau?): Niveau =
        if (plafond == null || this <= plafond) this else plafond

    private fun complète(presents: Set<String>, v: Variante) =
        v.fichiers.all { it.nom in presents }
}
