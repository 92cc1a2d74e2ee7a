/*
 * Checks the local answer cache: the key derived from a request, the requests that get no key,
 * reading message text and numbers out of JSON, and cutting text into pieces. The cle helper gives
 * every argument a default, so each assertion changes one field against the same base request.
 */
package fr.dalvevio.coeur

import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import org.json.JSONArray
import org.json.JSONObject

class CacheLocalTest {
    private val cles = setOf("messages", "temperature", "response_format")
    private fun cle(
        texte: String = "salut",
        role: String = "user",
        variante: String = "v1",
        temperature: String? = "0.7",
        format: Any? = null,
        cles: Set<String> = this.cles,
    ) = CacheLocal.cle("fr.a", variante, cles, CacheLocal.CLES_OPENAI, listOf(CacheLocal.Message(role, texte)), 100,
        temperature?.let(::BigDecimal), format = format)

    @Test
    fun `deux demandes egales donnent la meme cle`() {
        val k = cle()!!
        // A key is expected to be 64 characters long.
        assertEquals(64, k.length)
        // A trailing space and newline in the text, or "0.70" for "0.7", give the same key. So
        // does a JSON null format in place of none.
        assertEquals(k, cle(texte = "salut \n", temperature = "0.70"))
        assertEquals(k, cle(format = JSONObject.NULL))
        assertNotEquals(k, cle(variante = "v2"))
        // Key order inside the format object, and 1 against 1.0, do not change the key.
        assertEquals(cle(format = JSONObject().put("type", "json").put("n", 1)), cle(format = JSONObject().put("n", 1.0).put("type", "json")))
    }

    @Test
    fun `les demandes hors cache n'ont pas de cle`() {
        // Temperature 0.7 gets a key and 0.71 gets none. A "tool" role, an extra "tools" request
        // key, a blank package name or an empty message list also give null.
        assertNull(cle(temperature = "0.71"))
        assertNull(cle(role = "tool"))
        assertNull(cle(cles = cles + "tools"))
        assertNull(CacheLocal.cle(" ", "v", emptySet(), CacheLocal.CLES_ANDROID, listOf(CacheLocal.Message("user", "x")), 1))
        assertNull(CacheLocal.cle("a", "v", emptySet(), CacheLocal.CLES_ANDROID, emptyList(), 1))
    }

    @Test
    fun `lit le texte et les nombres des messages`() {
        // Text parts are joined in order. Any non-text part, an extra field on a part, a bare
        // string element, or a value that is not an array gives null.
        assertEquals("ab", CacheLocal.texteDe(JSONArray("""[ { "type": "text", "text": "a" }, { "type": "text", "text": "b" } ]""")))
        assertNull(CacheLocal.texteDe(JSONArray("""[ { "type": "text", "text": "a" }, { "type": "image_url" } ]""")))
        assertNull(CacheLocal.texteDe(JSONArray("""[ { "type": "text", "text": "a", "cache": true } ]""")))
        assertNull(CacheLocal.texteDe(JSONArray("[\"a\"]")))
        assertNull(CacheLocal.texteDe(3))
        val o = JSONObject("""{ "t": 0.5, "n": null, "s": "1" }""")
        assertEquals(BigDecimal("0.5"), CacheLocal.nombre(o, "t"))
        assertNull(CacheLocal.nombre(o, "n"))
        assertNull(CacheLocal.nombre(o, "absent"))
        // A numeric field holding a string throws IllegalArgumentException, whose message is the
        // field name.
        assertEquals("s", assertFailsWith<IllegalArgumentException> { CacheLocal.nombre(o, "s") }.message)
    }

    @Test
    fun `decoupe en morceaux de points de code entiers`() {
        // 50 characters split as 24, 24, 2. Each emoji takes two UTF-16 units but counts as one
        // code point, so 25 emoji split as 24 and 1, and no surrogate pair is cut.
        assertEquals(listOf(24, 24, 2), CacheLocal.decouper("x".repeat(50)).map { it.length })
        assertEquals(listOf("😀".repeat(24), "😀"), CacheLocal.decouper("😀".repeat(25)))
        assertEquals(emptyList(), CacheLocal.decouper(""))
    }
}
