/*
 * Turns a template body into sendable location options. It reads the ids the template names
 * through MessageTemplateStore and matches them against saved locations in the order the template
 * lists them. describeCount gives the label for a count of places.
 */
package com.example.util

/**
 * Resolves the saved locations a stored template refers to, ready for the
 * chooser to upload.
 *
 * It reuses MessageTemplateStore for reading the ids out of the text.
 */
object AddressSetResolver {

    /**
     * One sendable option per id the template uses.
     *
     * An id with no matching saved row is skipped rather than sent empty.
     */
    fun resolve(
        body: String,
        saved: List<SavedLocation>,
    ): List<ShareLocationOption> {
        if (saved.isEmpty()) {
            return emptyList()
        }

        // Index by id once, so the lookup is not a loop inside a loop.
        val byId = LinkedHashMap<String, SavedLocation>()
        // Ids are trimmed when indexed, a blank id is never indexed, and when two rows share a
        // trimmed id the later row wins.
        for (location in saved) {
            if (location.id.trim().isNotEmpty()) {
                byId[location.id.trim()] = location
            }
        }
        val out = ArrayList<ShareLocationOption>()

        for (wanted in MessageTemplateStore.locationIdsOf(body)) {
            // Template ids are looked up exactly as returned, without trimming.
            val place = byId[wanted] ?: continue  // an id with no row is skipped
            // A blank or whitespace-only label becomes "Saved place".
            val label = place.label.trim().ifEmpty { "Saved place" }
            out.add(
                ShareLocationOption(
                    label = label,
                    latitude = place.latitude,
                    longitude = place.longitude,
                ),
            )
        }

        return out
    }

    /** A readable count of saved places, e.g. "2 places". */
    fun describeCount(count: Int): String {
        // Negative counts fall through to else, so -1 gives "-1 places".
        return when (count) {
            0 -> "No places yet"
            1 -> "1 place"
            else -> "$count places"
        }
    }
}
