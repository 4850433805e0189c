/*
 * Describes a caller identity card design and builds one from JSON, so that every field is either
 * read from the JSON or taken from the built-in DEFAULT. parse reads the top-level object and its
 * "card" object, then hands text, colours and the slot list to private helpers that each fall back
 * on their own. Only JSON that cannot be parsed, or that lacks a "card" object, yields DEFAULT
 * whole. Numbers are clamped to fixed ranges and slots are deduplicated by id, so a renderer can
 * draw the result without further checks.
 */
package com.example.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.ranges.coerceIn

/**
 * The design of the in-call identity card: its palette, corner treatment and
 * the slots it draws.
 *
 * Every parsed value is bounded, and a design that cannot be read at all falls
 * back to [DEFAULT].
 */
data class CallerIdCardTemplate(
    val version: Int,
    val id: String,
    val accent: Int,
    val onAccent: Int,
    val cornerStyle: String,
    val radiusDp: Int,
    val slots: List<CallerIdCardSlot>,
) {
    /** The slot carrying [role] (compared ignoring case), if the design names one. */
    fun slot(role: String): CallerIdCardSlot? =
        slots.firstOrNull { it.role.equals(role, ignoreCase = true) }

    companion object {
        /**
         * Role names that slot lookups match against; slot ignores case, so a design may write
         * "Name" or "NAME".
         */
        const val ROLE_PHOTO = "photo"
        const val ROLE_NAME = "name"
        const val ROLE_TAGLINE = "tagline"
        const val ROLE_REASON = "reason"

        /**
         * Corner style names; parse takes cornerStyle as free text and does not check it against
         * these.
         */
        const val CORNER_ROUNDED = "rounded"
        const val CORNER_CUT = "cut"
        const val CORNER_SQUARE = "square"

        /**
         * The built-in card, used whenever no design can be loaded.
         *
         * The photo is a circle of at most 96dp; name and tagline may take two
         * lines, the reason three.
         */
        val DEFAULT = CallerIdCardTemplate(
            version = 1,
            id = "caller_id_default",
            accent = -14979341,
            onAccent = -1,
            cornerStyle = CORNER_CUT,
            radiusDp = 20,
            slots = listOf(
                CallerIdCardSlot(ROLE_PHOTO, ROLE_PHOTO, style = "", maxLines = 1, maxSizeDp = 96, shape = "circle"),
                CallerIdCardSlot(ROLE_NAME, ROLE_NAME, style = "title", maxLines = 2, maxSizeDp = 0, shape = ""),
                CallerIdCardSlot(ROLE_TAGLINE, ROLE_TAGLINE, style = "subtitle", maxLines = 2, maxSizeDp = 0, shape = ""),
                CallerIdCardSlot(ROLE_REASON, ROLE_REASON, style = "caption", maxLines = 3, maxSizeDp = 0, shape = ""),
            ),
        )

        /**
         * Read a design out of [json]. Never throws: damaged JSON gives
         * [DEFAULT], not an error.
         */
        fun parse(json: String): CallerIdCardTemplate {
            // Only the constructor can throw here; the opt calls below return their defaults
            // instead of throwing.
            val root = try {
                JSONObject(json)
            } catch (e: JSONException) {
                return DEFAULT
            }
            // A root without a "card" object, such as {"version": 2}, gives DEFAULT whole and its
            // version is ignored.
            val card = root.optJSONObject("card") ?: return DEFAULT
            // Each field falls back separately: radiusDp 100 becomes 64, -5 becomes 0, and a
            // missing version keeps 1.
            return CallerIdCardTemplate(
                version = root.optInt("version", DEFAULT.version),
                id = card.textOr("id", DEFAULT.id),
                accent = card.colourOr("accent", DEFAULT.accent),
                onAccent = card.colourOr("onAccent", DEFAULT.onAccent),
                cornerStyle = card.textOr("cornerStyle", DEFAULT.cornerStyle),
                radiusDp = card.optInt("radiusDp", DEFAULT.radiusDp).coerceIn(0, 64),
                slots = card.optJSONArray("slots").slotsOf(),
            )
        }

        /**
         * A missing array gives the default slots; entries that are not objects or have a blank id
         * are skipped, maxLines is clamped to 1..6 and maxSizeDp to 0..512, and a blank role takes
         * the id. For ids "a", "a" and " ", only the first "a" is kept.
         */
        private fun JSONArray?.slotsOf(): List<CallerIdCardSlot> {
            val source = this ?: return DEFAULT.slots
            val seen = HashSet<String>()
            val out = ArrayList<CallerIdCardSlot>(source.length())
            for (i in 0 until source.length()) {
                val o = source.optJSONObject(i) ?: continue
                val id = o.optString("id", "").trim()
                // Each slot id is taken once; later duplicates are skipped.
                if (id.isEmpty() || !seen.add(id)) continue
                out += CallerIdCardSlot(
                    id = id,
                    role = o.textOr("role", id),
                    style = o.optString("style", "").trim(),
                    maxLines = o.optInt("maxLines", 1).coerceIn(1, 6),
                    maxSizeDp = o.optInt("maxSizeDp", 0).coerceIn(0, 512),
                    shape = o.optString("shape", "").trim(),
                )
            }
            // A design with no usable slots falls back to the built-in ones.
            return if (out.isEmpty()) DEFAULT.slots else out
        }

        /**
         * Trimmed text under key, or fallback when it is missing or only whitespace; "  x " gives
         * "x".
         */
        private fun JSONObject.textOr(key: String, fallback: String): String =
            optString(key, "").trim().ifEmpty { fallback }

        /**
         * Accepts six or eight hex digits with an optional leading '#'. Six digits get a fully
         * opaque top byte added, so "#336699" becomes 0xFF336699; eight digits keep their own top
         * byte, so "#80336699" stays 0x80336699. Any other length or text that is not hex gives
         * fallback.
         */
        private fun JSONObject.colourOr(key: String, fallback: Int): Int =
            optString(key, "").trim().removePrefix("#").let { hex ->
                if (hex.length != 6 && hex.length != 8) return@let fallback
                // Parsed as a Long because eight digits can exceed Int range; toInt then keeps the
                // low 32 bits.
                val rgb = hex.toLongOrNull(16) ?: return@let fallback
                if (hex.length == 6) (rgb or 0xFF000000L).toInt() else rgb.toInt()
            }
    }
}
