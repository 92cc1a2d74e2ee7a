/*
 * Checks the model registry. It raises each app's requests to the floor set by `d` and caps them,
 * plans the catalogue variants and files that satisfy them with a reference count per file, and
 * falls back to a complete variant of the same family when files are missing. It also previews the
 * effect of imposing a level and runs the garbage collector that deletes files now or after a
 * grace period. The fixture has three text variants and one vision variant, with "commun" shared
 * by standard text, heavy text and standard vision.
 */
package fr.dalvevio.coeur

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RegistreTest {
    private val d = MiseAJour.PAQUET_ATTENDU
    /**
     * Byte sizes for each file name used by the fixture variants.
     */
    private val tailles = mapOf("tl" to 10L, "ts" to 20L, "tL" to 40L, "vs" to 5L, "commun" to 100L)
    /**
     * Each file gets an empty digest and its own name as URL.
     */
    private fun v(id: String, famille: String, niveau: Niveau, role: Role, vararg noms: String) =
        Variante(id, famille, niveau, setOf(role), noms.map { Fichier(it, tailles.getValue(it), "", it) })
    private val tLeger = v("t-leger", "t", Niveau.LEGER, Role.TEXTE, "tl")
    private val tStd = v("t-std", "t", Niveau.STANDARD, Role.TEXTE, "ts", "commun")
    private val tLourd = v("t-lourd", "t", Niveau.LOURD, Role.TEXTE, "tL", "commun")
    private val vStd = v("v-std", "v", Niveau.STANDARD, Role.VISION, "vs", "commun")
    /**
     * The variants are listed out of level order.
     */
    private val catalogue = Catalogue(1, listOf(tLourd, tStd, vStd, tLeger))

    @Test
    fun `planifie les demandes relevees au plancher de dalvevio et bornees au plafond`() {
        val demandes = mapOf(
            d to mapOf(Role.TEXTE to Niveau.STANDARD),
            "a" to mapOf(Role.TEXTE to Niveau.LEGER, Role.VISION to Niveau.LOURD),
            "b" to mapOf(Role.VISION to Niveau.LEGER),
        )
        // a's LEGER text is raised to STANDARD, and both vision requests are brought to STANDARD
        // by the cap. `d`'s own request does not appear here.
        val effectives = Registre.effectives(demandes, d, Niveau.STANDARD)
        assertEquals(listOf(Demande("a", Role.TEXTE, Niveau.STANDARD), Demande("a", Role.VISION, Niveau.STANDARD),
            Demande("b", Role.VISION, Niveau.STANDARD)), effectives)
        val plan = Registre.planifier(catalogue, effectives)
        // The plan uses tStd and vStd. "commun" is counted twice because both use it, and "tl"
        // zero times.
        assertEquals(setOf(tStd, vStd), plan.variantes)
        assertEquals(setOf("ts", "commun", "vs"), plan.fichiers)
        assertEquals(2, plan.compteur("commun"))
        assertEquals(1, plan.compteur("ts"))
        assertEquals(0, plan.compteur("tl"))
        // Without the cap, a's LOURD vision has no matching variant and stays unsatisfied.
        assertEquals(listOf(Demande("a", Role.VISION, Niveau.LOURD)),
            Registre.planifier(catalogue, Registre.effectives(demandes, d)).insatisfaites)

        // When `d` is the only app, its LOURD request is kept but capped to STANDARD.
        assertEquals(listOf(Demande(d, Role.TEXTE, Niveau.STANDARD)),
            Registre.effectives(mapOf(d to mapOf(Role.TEXTE to Niveau.LOURD)), d, Niveau.STANDARD))
        // b has no text request and gets the STANDARD floor; c, with no cap, keeps LOURD.
        assertEquals(Niveau.STANDARD, Registre.niveauDe(demandes, d, "b", Role.TEXTE, Niveau.LEGER))
        assertEquals(Niveau.LOURD, Registre.niveauDe(demandes, d, "c", Role.TEXTE, Niveau.LOURD))
    }

    @Test
    fun `sert une variante complete de la meme famille quand des fichiers manquent`() {
        // tStd lacks "ts", so the complete tLourd of the same family serves. With only "tl"
        // present, tLeger serves, and with no files nothing does.
        assertEquals(tLourd, Registre.pour(catalogue, setOf("tl", "tL", "commun"), Role.TEXTE, Niveau.STANDARD))
        assertEquals(tLeger, Registre.pour(catalogue, setOf("tl"), Role.TEXTE, Niveau.STANDARD))
        assertNull(Registre.pour(catalogue, emptySet(), Role.TEXTE, Niveau.STANDARD))
        // No heavy vision variant exists, so the complete vStd serves.
        assertEquals(vStd, Registre.pour(catalogue, setOf("vs", "commun"), Role.VISION, Niveau.LOURD))

        val plan = Plan(setOf(tStd, vStd), emptyMap(), emptyList())
        // `servies` maps each family to the variant its present files can serve. Without "ts",
        // family t is served by tLeger, and without "tl" it is absent.
        assertEquals(mapOf("t" to tLeger, "v" to vStd), Registre.servies(catalogue, plan, setOf("tl", "vs", "commun")))
        assertEquals(mapOf("v" to vStd), Registre.servies(catalogue, plan, setOf("vs", "commun")))
    }

    @Test
    fun `l'effet d'une imposition avant d'agir`() {
        val demandes = mapOf(
            "a" to mapOf(Role.TEXTE to Niveau.LEGER),
            "b" to mapOf(Role.TEXTE to Niveau.LOURD),
            d to mapOf(Role.TEXTE to Niveau.LEGER),
        )
        val e = Imposition.effet(catalogue, demandes, d, Niveau.STANDARD)
        // Imposing STANDARD raises a and leaves b above it. The set of files changes from
        // tl+tL+commun (150 bytes) to ts+tL+commun (160 bytes), hence 10 more bytes.
        assertEquals(EffetImposition(Niveau.STANDARD, tLourd, tLourd, listOf("a"), listOf("b"),
            setOf(tLeger, tLourd), setOf(tStd, tLourd)), e)
        assertFalse(e.sansEffet)
        assertEquals(10L, e.octets)

        // Removing the imposition changes nothing and costs 0 bytes.
        val retrait = Imposition.effet(catalogue, demandes, d, null)
        assertTrue(retrait.sansEffet)
        assertEquals(0L, retrait.octets)
        assertEquals(emptyList(), retrait.relevees + retrait.auDessus)
    }

    @Test
    fun `le ramasse-miettes retire l'ancienne famille tout de suite et les autres orphelins apres la grace`() {
        // The plan keeps tStd's "ts" and "commun". "tl" belongs to another variant of family t and
        // goes at once, while the unknown "x" starts a grace period at 1 000.
        val plan = Registre.planifier(catalogue, listOf(Demande("a", Role.TEXTE, Niveau.STANDARD)))
        val (partis, grace) = RamasseMiettes.passer(catalogue, plan, emptyList(), setOf("ts", "commun", "tl", "x"), emptyMap(), 1_000)
        assertEquals(setOf("tl"), partis)
        assertEquals(mapOf("x" to 1_000L), grace)
        // At exactly 1 000 + GRACE_MS "x" is removed and its grace entry cleared, so the grace
        // period ends inclusively.
        assertEquals(setOf("x") to emptyMap(),
            RamasseMiettes.passer(catalogue, plan, emptyList(), setOf("ts", "commun", "x"), grace, 1_000 + RamasseMiettes.GRACE_MS))

        // Listing tLeger as the third argument keeps "tl".
        assertEquals(emptySet<String>() to emptyMap(),
            RamasseMiettes.passer(catalogue, plan, listOf(tLeger), setOf("ts", "commun", "tl"), emptyMap(), 1_000))
        // With "ts" missing, family t falls back to tLeger, so "tl" is kept. Its grace entry from
        // 0 is unchanged and has not expired at GRACE_MS - 1.
        assertEquals(emptySet<String>() to mapOf("tl" to 0L),
            RamasseMiettes.passer(catalogue, plan, emptyList(), setOf("commun", "tl"), mapOf("tl" to 0L), RamasseMiettes.GRACE_MS - 1))
    }
}
