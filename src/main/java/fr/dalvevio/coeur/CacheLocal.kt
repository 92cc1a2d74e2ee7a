/*
 * Builds a SHA-256 hex cache key from an app name, a variant, chat messages and sampling settings,
 * and returns null for any input it does not support. cle checks its inputs, builds a JSONObject
 * and passes it to serialiser, which sorts keys and normalizes numbers so that equal requests give
 * equal text and so the same hash. texteDe and nombre read message text and numeric fields from
 * JSON, and decouper cuts text into chunks of whole code points.
 */
package fr.dalvevio.coeur

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.security.MessageDigest

object CacheLocal {
    /**
     * Equals 86,400,000 ms, which is 24 hours.
     */
    const val DUREE_MS = 24L * 60 * 60 * 1000
    /**
     * Equals 209,715,200 bytes.
     */
    const val OCTETS_MAX = 200L * 1024 * 1024
    private val TEMPERATURE_MAX = BigDecimal("0.7")
    const val MORCEAU = 24

    val CLES_OPENAI = setOf(
        "messages", "temperature", "top_p", "stop", "max_tokens", "response_format",
        "stream", "stream_options", "model", "user"
    )

    val CLES_ANDROID = setOf("type", "role", "niveau", "execution", "confidentiel", "messages", "maxJetons")

    fun cle(
        app: String,
        variante: String,
        cles: Set<String>,
        permises: Set<String>,
        messages: List<Message>,
        maxJetons: Int,
        temperature: BigDecimal? = null,
        topP: BigDecimal? = null,
        stop: List<String> = emptyList(),
        format: Any? = null
    ): String? {
        // A key in cles that is missing from permises refuses the whole request.
        if (app.isBlank() || messages.isEmpty() || !permises.containsAll(cles)) return null
        // Comparison is by value, so 0.7 and 0.70 pass and 0.71 is refused.
        if (temperature != null && temperature > TEMPERATURE_MAX) return null

        val m = JSONArray()
        for (x in messages) {
            if (x.role !in setOf("system", "user", "assistant")) return null
            // Trailing whitespace is dropped, so "hi " and "hi" give the same key.
            m.put(JSONObject().put("role", x.role).put("content", x.texte.trimEnd()))
        }

        val o = JSONObject().put("app", app).put("v", variante).put("messages", m).put("max_tokens", maxJetons)
        if (temperature != null) o.put("temperature", temperature)
        if (topP != null) o.put("top_p", topP)
        if (stop.isNotEmpty()) o.put("stop", JSONArray(stop))
        // JSONObject.NULL counts as absent.
        if (format != null && format != JSONObject.NULL) o.put("response_format", format)

        // Sérialisation canonique (clés triées) avant hachage
        val s = StringBuilder()
        serialiser(o, s)
        // Each byte becomes two hex digits, giving 64 characters.
        return MessageDigest.getInstance("SHA-256").digest(s.toString().toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun texteDe(c: Any?): String? = when (c) {
        is String -> c
        is JSONArray -> buildString {
            for (i in 0 until c.length()) {
                // Returning null here leaves texteDe itself, so one non-object part rejects the
                // whole array.
                val p = c.optJSONObject(i) ?: return null
                if (p.optString("type") != "text" || !p.keySet().all { it == "type" || it == "text" }) return null
                append(p.optString("text"))
            }
        }
        else -> null
    }

    /**
     * A present value that is not a Number throws, with the key as the message.
     */
    fun nombre(o: JSONObject, cle: String): BigDecimal? = if (!o.has(cle) || o.isNull(cle)) null else BigDecimal((o.get(cle) as? Number ?: throw IllegalArgumentException(cle)).toString())

    private fun serialiser(v: Any?, s: StringBuilder) {
        when (v) {
            null, JSONObject.NULL -> s.append("null")
            is JSONObject -> {
                s.append('{')
                // Keys are sorted by string order, so insertion order never changes the hash.
                for ((index, entry) in v.keySet().associateWith { v.opt(it) }.toSortedMap().entries.withIndex()) {
                    val (k, x) = entry
                    if (index > 0) s.append(',')
                    s.append(JSONObject.quote(k)).append(':'); serialiser(x, s)
                }
                s.append('}')
            }
            is JSONArray -> {
                s.append('[')
                for (i in 0 until v.length()) { if (i > 0) s.append(','); serialiser(v.opt(i), s) }
                s.append(']')
            }
            is String -> s.append(JSONObject.quote(v))
            is Boolean -> s.append(v)
            is BigDecimal -> s.append(v.stripTrailingZeros().let { n -> if (n.signum() == 0) "0" else n.toPlainString() })
            is Number -> serialiser(BigDecimal(v.toString()), s)
            else -> s.append(JSONObject.quote(v.toString()))
        }
    }

    // Découpe en morceaux d'au plus MORCEAU points de code
    fun decouper(t: String): List<String> = buildList {
        var i = 0
        while (i < t.length) {
            // For example, 50 code points give chunks of 24, 24 and 2, and a surrogate pair is
            // never split.
            val fin = t.offsetByCodePoints(i, minOf(MORCEAU, t.codePointCount(i, t.length)))
            add(t.substring(i, fin))
            i = fin
        }
    }

    class Message(val role: String, val texte: String)

}
