/*
 * Keeps each supported module's document as its own file in the given folder, and judges how old a
 * copy is. writeEntry, which write calls, stamps a positive time, writes a temp file and moves it
 * into place. If an exception occurs, it restores the earlier text. readEntry, which read calls,
 * splits off the first line as the time and parses the rest. It deletes any file that fails a
 * check. isStale and isFresh both go through isOutOfDate. The public methods report failure as
 * null or false.
 */
package com.example.util

import java.io.File

/**
 * The on-disk copy of the downloaded learning content, one file per module.
 *
 * Layout: one line for the fetch time, `\n`, then the document as JSON. Holding the
 * timestamp in its own line keeps it out of the JSON body, and keeps the file
 * readable at a glance.
 */
object LearningContentCache {

    /** How long the saved copy is trusted: six hours. */
    const val DEFAULT_TTL_MILLIS: Long = 6L * 60L * 60L * 1000L

    private const val LOG_TAG = "LearningCache"

    private const val FILE_PREFIX = "learning_content_"
    private const val FILE_SUFFIX = ".json"

    /**
     * The file a module's content is kept in.
     *
     * Returns null for a module id that isn't one of the supported modules, rather
     * than throwing. The caller treats null as "no saved copy".
     */
    fun fileFor(cacheDir: File, moduleId: String): File? {
        // Only ids that LearningContentService accepts are turned into a path: FILE_PREFIX, then
        // the id, then FILE_SUFFIX.
        if (!LearningContentService.isSupportedModule(moduleId)) return null
        return File(cacheDir, FILE_PREFIX + moduleId + FILE_SUFFIX)
    }

    /**
     * The saved document, or null when there isn't one.
     *
     * An unreadable file reads as null rather than an exception.
     *
     * @param moduleId must be a supported module; returns null otherwise.
     */
    fun read(cacheDir: File, moduleId: String): Map<String, Any?>? {
        // Goes through readEntry, so damaged files are deleted here too. Age is not checked, and
        // only the fetch time is dropped.
        return readEntry(cacheDir, moduleId)?.content
    }

    /**
     * The saved document together with the time it was saved, or null when there is no
     * saved copy this module will trust.
     *
     * "Trusted" is narrower than "exists". A copy with no timestamp line, with one that
     * isn't a positive number, or with a body that does not parse, is removed and
     * reported as nothing there.
     *
     * @param moduleId must be a supported module; returns null otherwise.
     */
    fun readEntry(cacheDir: File, moduleId: String): LearningContent? {
        val file = fileFor(cacheDir, moduleId) ?: return null
        try {
            // A missing file, or a folder at that path, gives null without deleting anything.
            if (!file.isFile) return null
            val text = file.readText()
            val newline = text.indexOf('\n')
            // A result of -1 (no newline) and a result of 0 (empty first line) are both rejected.
            // For example, "\n{}" gives 0 and the file is removed.
            if (newline <= 0) {
                putAside(file)
                return null
            }
            // Trimming lets "123\r" or " 123 " still read as 123.
            val fetchedAt = text.substring(0, newline).trim().toLongOrNull()
            // Zero or negative times are refused here, matching isOutOfDate, which would call them
            // stale anyway.
            if (fetchedAt == null || fetchedAt <= 0L) {
                putAside(file)
                return null
            }
            // Everything after the first newline is the body, including any further newlines.
            val content = LearningJson.parseObject(text.substring(newline + 1))
            if (content == null) {
                putAside(file)
                return null
            }
            // A copy that is present but old is still returned; the caller decides with isStale or
            // isFresh.
            return LearningContent(moduleId, content, fetchedAt)
        } catch (e: Exception) {
            // A file that cannot be read is removed like a damaged one.
            putAside(file)
            return null
        }
    }

    /**
     * Save a module's document, stamped with the current time. Returns true on success,
     * false when there is no such module or the write failed; it never throws.
     *
     * @param moduleId must be a supported module; returns false otherwise.
     */
    fun write(cacheDir: File, moduleId: String, document: Map<String, Any?>): Boolean {
        // Stamped at the moment of saving, so a successful write reads back as fresh under any
        // positive TTL.
        return writeEntry(
            cacheDir,
            moduleId,
            LearningContent(
                moduleId = moduleId,
                content = document,
                fetchedAtMillis = System.currentTimeMillis()
            )
        )
    }

    /**
     * Save a module together with the fetch time recorded on its content.
     *
     * Returns false rather than throwing when the save fails. [write] delegates here so
     * the two cannot drift apart.
     *
     * @param moduleId must be a supported module; returns false otherwise.
     */
    fun writeEntry(cacheDir: File, moduleId: String, content: LearningContent): Boolean {
        val file = fileFor(cacheDir, moduleId) ?: return false
        var previous: String? = null
        try {
            // mkdirs also creates missing parent folders. If it fails, nothing has been touched
            // yet.
            if (!cacheDir.isDirectory && !cacheDir.mkdirs()) {
                SafeLog.w(LOG_TAG, "the folder for the saved learning content could not be made")
                return false
            }
            // A non-positive fetch time is stamped now: the file must not carry a line
            // that readEntry then refuses and removes on the next read.
            val fetchedAt = if (content.fetchedAtMillis > 0L) {
                content.fetchedAtMillis
            } else {
                System.currentTimeMillis()
            }
            // For example, time 123 and an empty map give the text "123" on the first line,
            // followed by the JSON.
            val text = fetchedAt.toString() + "\n" + LearningJson.write(content.content)
            // Write beside the file and move it into place, so a half-written document
            // is never the thing that gets read.
            val temp = File(cacheDir, file.name + ".tmp")
            // A temp file left from an earlier attempt is simply overwritten.
            temp.writeText(text)
            // Keep the current copy so a failed save can put it back.
            previous = if (file.isFile) file.readText() else null
            // If the rename fails, fall back to writing the file in place.
            if (file.exists() && !file.delete()) {
                // The old copy could not be removed, so it stays as it was and only the new temp
                // file is discarded.
                temp.delete()
                SafeLog.w(LOG_TAG, "the saved learning content could not be replaced")
                return false
            }
            // renameTo reports failure by returning false rather than throwing. The old file is
            // already gone at that point, so the text is written directly.
            if (!temp.renameTo(file)) {
                temp.delete()
                file.writeText(text)
            }
            return true
        } catch (e: Exception) {
            // previous is set only once the old text has been read. If the exception came earlier,
            // previous is null and the old file was never deleted.
            putBack(file, previous)
            // Only the exception's class name is logged, not its message.
            SafeLog.w(LOG_TAG, "the learning content could not be saved: ${e.javaClass.simpleName}")
            return false
        }
    }

    /** Staleness for a [LearningContent] snapshot, by [isOutOfDate]. */
    fun isStale(
        content: LearningContent,
        nowMillis: Long = System.currentTimeMillis(),
        ttlMillis: Long = DEFAULT_TTL_MILLIS
    ): Boolean = isOutOfDate(content.fetchedAtMillis, nowMillis, ttlMillis)

    /** The opposite of [isStale]. */
    fun isFresh(
        content: LearningContent,
        nowMillis: Long = System.currentTimeMillis(),
        ttlMillis: Long = DEFAULT_TTL_MILLIS
    ): Boolean = !isOutOfDate(content.fetchedAtMillis, nowMillis, ttlMillis)

    /**
     * Remove a module's saved copy. Returns true when nothing remains.
     *
     * @param moduleId must be a supported module; returns false otherwise.
     */
    fun clear(cacheDir: File, moduleId: String): Boolean {
        val file = fileFor(cacheDir, moduleId) ?: return false
        try {
            // A missing file counts as cleared, so clearing twice returns true both times.
            return !file.exists() || file.delete()
        } catch (e: Exception) {
            SafeLog.w(LOG_TAG, "the saved learning content could not be removed: ${e.javaClass.simpleName}")
            return false
        }
    }

    /**
     * Get a file that cannot be trusted out of the way, rather than left for
     * [readEntry] to reject on every read.
     */
    private fun putAside(file: File) {
        try {
            // A failed delete is only logged; the caller still reports nothing there.
            if (file.exists() && !file.delete()) {
                SafeLog.w(LOG_TAG, "a damaged copy of the learning content could not be removed")
            }
        } catch (e: Exception) {
            SafeLog.w(LOG_TAG, "a damaged copy of the learning content could not be removed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Put back what a failed [writeEntry] had replaced, so the disk is as it was
     * before the attempt.
     */
    private fun putBack(file: File, previous: String?) {
        // Null means there was no earlier file, so there is nothing to restore.
        if (previous == null) return
        try {
            file.writeText(previous)
        } catch (e: Exception) {
            SafeLog.w(LOG_TAG, "the earlier copy of the learning content could not be put back: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Whether a document fetched at [fetchedAtMillis] is out of date.
     *
     * An obviously-bogus time reads as stale rather than fresh: a non-positive fetch
     * time, or one in the future, must not let a document pass for current.
     * A non-positive TTL disables caching entirely.
     */
    fun isOutOfDate(
        fetchedAtMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
        ttlMillis: Long = DEFAULT_TTL_MILLIS
    ): Boolean {
        // A TTL of zero or less makes every copy stale, whatever its time.
        if (ttlMillis <= 0L) return true
        if (fetchedAtMillis <= 0L) return true
        // With a TTL of 1,000: fetched at 5,000, a now of 6,000 gives age 1,000, which is stale. A
        // now of 5,999 gives 999, which is fresh. A now of 4,000 gives -1,000, a time in the
        // future, which is stale.
        val age = nowMillis - fetchedAtMillis
        return age >= ttlMillis || age < 0L
    }
}
