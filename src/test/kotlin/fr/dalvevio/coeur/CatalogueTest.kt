/*
 * Parses a catalogue from JSON and checks the lookups built on it: variants per role, the least
 * demanding variant that meets a level, each variant's summed file size, and file URLs built from
 * the base.
 */
package fr.dalvevio.coeur

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CatalogueTest {
    private val json = """
        { "version": 3, "base": "https://h/",
          "fichiers": { "a.bin": { "taille": 10, "sha256": "aa" }, "b.bin": { "taille": 20, "sha256": "bb" } },
          "variantes": [
            { "id": "lourd", "famille": "t", "niveau": "LOURD", "roles": ["TEXTE"], "fichiers": ["a.bin", "b.bin"] },
            { "id": "leger", "famille": "t", "niveau": "LEGER", "roles": ["TEXTE", "TEXTE"], "fichiers": ["a.bin"], "appMin": null }
          ] }
    """

    @Test
    fun `lit le catalogue et choisit la variante la moins exigeante qui suffit`() {
        val c = Catalogue.lire(json)
        // `pour` returns leger before lourd even though the JSON lists lourd first.
        assertEquals(listOf("leger", "lourd"), c.pour(Role.TEXTE).map { it.id })
        // LEGER does not meet STANDARD, so only lourd qualifies.
        assertEquals("lourd", c.satisfaire(Role.TEXTE, Niveau.STANDARD)?.id)
        assertEquals("leger", c.satisfaire(Role.TEXTE, Niveau.LEGER)?.id)
        assertNull(c.satisfaire(Role.VISION, Niveau.LEGER))
        // The size of lourd is the sum of its files, a.bin 10 plus b.bin 20, which gives 30.
        assertEquals(30L, c.variante("lourd")?.taille)
        // The file URL is the catalogue base followed by the file name.
        assertEquals(Fichier("b.bin", 20, "bb", "https://h/b.bin"), c.fichier("b.bin"))
        // The duplicated TEXTE role collapses into a single set entry.
        assertEquals(setOf(Role.TEXTE), c.variante("leger")?.roles)
        assertNull(c.variante("leger")?.appMin)
    }
}
