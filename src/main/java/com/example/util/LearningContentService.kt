/*
 * Downloads learning content for a fixed set of modules over HTTPS and turns the JSON reply into a
 * content map. The suspend functions move to the IO dispatcher and call fetchResultBlocking, which
 * checks the module, refuses to run on the main thread, builds the address from
 * AppConfig.cloudApiUrl, sends the request through the shared client and passes the body to
 * parseResponse and parse. Every failure comes back as a LearningContentResult carrying a readable
 * error rather than as a thrown exception. refreshContent writes to LearningContentCache
 * only when a fetch succeeds, so a failed fetch leaves the saved copy in place.
 */
package com.example.util

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object LearningContentService {

    const val ACTION: String = "get_learning_content"

    const val MODULE_PETER_ENGLISH: String = "peter_english"
    const val MODULE_CANDY_CRUSH: String = "candy_crush"
    const val MODULE_AI_PROMPTS: String = "ai_prompts"

    /**
     * buildUrl, parseResponse and fetchResultBlocking all check this set, so an unknown module is
     * turned away before any network or parsing work.
     */
    val SUPPORTED_MODULES: Set<String> = setOf(
        MODULE_PETER_ENGLISH,
        MODULE_CANDY_CRUSH,
        MODULE_AI_PROMPTS,
    )

    private const val LOG_TAG: String = "LearningContent"

    /**
     * The same six seconds applies to the connect, read and write steps and to the call as a
     * whole, so the whole exchange, including reading the body, ends within six seconds.
     */
    const val TIMEOUT_SECONDS: Long = 6

    /**
     * This is 4,194,304 bytes, and it is compared only against the length the response declares
     * for its body.
     */
    private const val MAX_BODY_BYTES: Long = 4L * 1024L * 1024L

    /**
     * The client is built on the first fetch and then shared. newBuilder keeps the setup of the
     * client from AppConfig and changes only the timeouts.
     */
    private val httpClient: OkHttpClient by lazy {
        AppConfig.buildPinnedClient().newBuilder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    fun isSupportedModule(moduleId: String): Boolean = moduleId in SUPPORTED_MODULES

    /**
     * The tags do not always match the module ids; for example, candy_crush maps to
     * CANDY_MATCH_MINI. Any other id returns null.
     */
    fun featureTagFor(moduleId: String): String? = when (moduleId) {
        MODULE_PETER_ENGLISH -> "PETER_ENGLISH"
        MODULE_CANDY_CRUSH -> "CANDY_MATCH_MINI"
        MODULE_AI_PROMPTS -> "AI_PHOTO_PROMPT_ENGINE"
        else -> null
    }

    /**
     * Charges one unit. A blank title gives the label "Photo prompt", and the title "Sunset" gives
     * "Photo prompt: Sunset".
     */
    fun chargePhotoPromptProduced(context: Context, promptTitle: String = "") {
        FeatureUsageTracker.chargeAction(
            context,
            "AI_PHOTO_PROMPT_ENGINE",
            1,
            if (promptTitle.isBlank()) "Photo prompt" else "Photo prompt: $promptTitle",
        )
    }

    fun buildUrl(baseUrl: String, moduleId: String): String? {
        if (!isSupportedModule(moduleId)) return null
        val trimmed = baseUrl.trim()
        // The backend address that the setting names (a run on this machine) is taken as it is.
        if (!trimmed.startsWith("https://") && trimmed != AppConfig.cloudApiUrl.trim()) return null
        // A base ending in "/exec" becomes "/exec?action=get_learning_content&module=ai_prompts".
        // A base that already has a query string is joined with "&" instead.
        val separator = if (trimmed.contains('?')) "&" else "?"
        return trimmed + separator + "action=" + ACTION + "&module=" + moduleId
    }

    /**
     * Returns null for a blank body, a body that is not a JSON object, a success flag that does
     * not read as true, or a content field that is not an object. Non-string keys are dropped, and
     * the LinkedHashMap keeps the order of the content.
     */
    fun parse(rawBody: String?): Map<String, Any?>? {
        val text = rawBody?.trim().orEmpty()
        if (text.isEmpty()) return null
        val root = LearningJson.parseObject(text) ?: return null
        if (!readsAsTrue(root["success"])) return null
        val content = root["content"] as? Map<*, *> ?: return null
        val result = LinkedHashMap<String, Any?>(content.size)
        for ((key, value) in content) {
            if (key is String) result[key] = value
        }
        return result
    }

    /**
     * The default timestamp is taken when the body is parsed, not when the request is sent.
     */
    fun parseResponse(
        body: String?,
        moduleId: String,
        fetchedAtMillis: Long = System.currentTimeMillis(),
    ): LearningContent? {
        if (!isSupportedModule(moduleId)) return null
        val content = parse(body) ?: return null
        return LearningContent(moduleId, content, fetchedAtMillis)
    }

    suspend fun fetch(moduleId: String): LearningContentResult = withContext(Dispatchers.IO) {
        fetchResultBlocking(moduleId)
    }

    suspend fun fetchContent(moduleId: String): LearningContent? = withContext(Dispatchers.IO) {
        fetchContentBlocking(moduleId)
    }

    suspend fun refreshContent(cacheDir: File, moduleId: String): LearningContent? =
        withContext(Dispatchers.IO) {
            val content = fetchContentBlocking(moduleId) ?: return@withContext null
            LearningContentCache.writeEntry(cacheDir, moduleId, content)
            content
        }

    /**
     * Keeps the content and the timestamp only; the failure reason and the raw body are dropped.
     */
    fun fetchContentBlocking(moduleId: String): LearningContent? {
        val result = fetchResultBlocking(moduleId)
        val content = result.content ?: return null
        return LearningContent(
            moduleId = result.moduleId,
            content = content,
            fetchedAtMillis = result.fetchedAtMillis,
        )
    }

    fun fetchResultBlocking(moduleId: String): LearningContentResult {
        if (!isSupportedModule(moduleId)) {
            return LearningContentResult(
                moduleId = moduleId,
                error = "That learning area is not one we publish.",
            )
        }
        // Returning here before any network call means a call from the main thread gets a failure
        // result instead of blocking the screen.
        if (isScreenThread()) {
            SafeLog.w(
                LOG_TAG,
                "a learning content request was asked to run on the screen thread and was not started",
            )
            return LearningContentResult(
                moduleId = moduleId,
                error = "The download was not started because it would have held up the screen.",
            )
        }
        val url = buildUrl(AppConfig.cloudApiUrl, moduleId) ?: run {
            return LearningContentResult(
                moduleId = moduleId,
                error = "The address of the learning area could not be worked out.",
            )
        }
        return try {
            val request = Request.Builder().url(url).get().build()
            // use closes the response on every path, including the early returns inside this
            // lambda.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    SafeLog.w(
                        LOG_TAG,
                        "the learning content for $moduleId came back as ${response.code}",
                    )
                    return LearningContentResult(
                        moduleId = moduleId,
                        error = "The website could not answer just now.",
                    )
                }
                val body = response.body
                    ?: return LearningContentResult(
                        moduleId = moduleId,
                        error = "The website sent something we could not read.",
                    )
                if (body.contentLength() > MAX_BODY_BYTES) {
                    SafeLog.w(
                        LOG_TAG,
                        "the learning content for $moduleId was larger than expected and was not read",
                    )
                    return LearningContentResult(
                        moduleId = moduleId,
                        error = "The website sent something we could not read.",
                    )
                }
                val raw = body.string()
                val parsed = parseResponse(raw, moduleId = moduleId)
                // The raw body stays in the failure result so the caller can still see what the
                // server sent.
                if (parsed == null) {
                    SafeLog.w(
                        LOG_TAG,
                        "the learning content for $moduleId could not be read and the saved copy was kept",
                    )
                    return LearningContentResult(
                        moduleId = moduleId,
                        rawBody = raw,
                        error = "The website sent something we could not read.",
                    )
                }
                LearningContentResult(
                    moduleId = moduleId,
                    content = parsed.content,
                    rawBody = raw,
                    fetchedAtMillis = parsed.fetchedAtMillis,
                )
            }
        } catch (e: Exception) {
            // Any exception, such as a timeout, becomes a failure result, and only the exception's
            // class name is logged.
            SafeLog.w(
                LOG_TAG,
                "the learning content for $moduleId could not be reached: ${e::class.java.simpleName}",
            )
            LearningContentResult(
                moduleId = moduleId,
                error = "We could not reach the website. Please try again in a moment.",
            )
        }
    }

    /**
     * For example, true, " TRUE " and 1 read as true, while 0, "yes" and null read as false.
     */
    private fun readsAsTrue(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is String -> value.trim().equals("true", ignoreCase = true)
        is Number -> value.toDouble() != 0.0
        else -> false
    }

    /**
     * The main thread is recognised only by its name being exactly "main".
     */
    private fun isScreenThread(): Boolean = Thread.currentThread().name == "main"
}
