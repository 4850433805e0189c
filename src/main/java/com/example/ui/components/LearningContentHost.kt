/*
 * Turns generic content maps into typed screen content and draws a learning guide from them.
 * LearningContentHost runs one load for each module and refresh key. It reads the saved copy on
 * the IO dispatcher and shows it if it is fresh and no refresh was asked for. Otherwise it
 * fetches, lets LearningContentChoice pick between the transformed saved and fetched results, and
 * writes a fetched map back to the cache. Its state is reset whenever moduleId changes and is
 * reported through onStatus by a second effect. The doc* readers wrap a map as LearningContent so
 * toLearningGuide can pull typed fields, and LearningGuideCard draws the result with GuideLine
 * bullets.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppShape
import com.example.util.FeatureUsageTracker
import com.example.util.LearningContent
import com.example.util.LearningContentCache
import com.example.util.LearningContentChoice
import com.example.util.LearningContentService
import com.example.util.LearningContentSource
import com.example.util.SafeLog
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The [LearningGuide] inside a generic content map, or null when there is none. */
fun Map<String, Any?>.toLearningGuide(): LearningGuide? {
    // Missing or blank keys come back as an empty string, because docText falls back to "" and
    // replaces blank values with the fallback.
    val title = docText("title")
    val summary = docText("summary")
    // A section is kept only if it has a heading or a body, so a section that carries nothing but
    // points is dropped.
    val sections = docObjects("sections").map { section ->
        LearningGuideSection(
            id = section.docText("id"),
            heading = section.docText("heading"),
            body = section.docText("body"),
            points = section.docTexts("points")
        )
    }.filter { it.heading.isNotBlank() || it.body.isNotBlank() }
    // An FAQ entry is kept if either side is non-blank, so a question without an answer can still
    // appear.
    val questions = docObjects("faqs").map { question ->
        LearningGuideQuestion(
            question = question.docText("question"),
            answer = question.docText("answer")
        )
    }.filter { it.question.isNotBlank() || it.answer.isNotBlank() }
    val tips = docTexts("tips").filter { it.isNotBlank() }

    // A map with none of the known keys, or only blank ones, yields null rather than an empty
    // guide. For example, {"sections": [{"points": ["a"]}]} gives null, because its only section
    // has no heading or body and is filtered out.
    if (title.isBlank() && summary.isBlank() && sections.isEmpty() && questions.isEmpty() && tips.isEmpty()) {
        return null
    }
    return LearningGuide(
        title = title, summary = summary,
        sections = sections, questions = questions, tips = tips
    )
}

/**
 * Shows [fallback] until content for [moduleId] is available, then the transformed content:
 * a fresh saved copy first (unless a refresh was asked for), otherwise the result of fetching,
 * chosen against the saved copy. A newly fetched copy is written back to the cache.
 */
@Composable
fun <T : Any> LearningContentHost(
    moduleId: String,
    fallback: T,
    transform: (Map<String, Any?>) -> T,
    refreshKey: Int = 0,
    /** Receives the current [LearningContentStatus] whenever it changes. */
    onStatus: (LearningContentStatus) -> Unit = {},
    content: @Composable (T) -> Unit
) {
    val context = LocalContext.current
    // The cache directory is read once per context, so reruns of the load effect do not go back to
    // the context.
    val cacheDir = remember(context) { context.cacheDir }

    // Kept fresh so the effect below (keyed on the module and refresh key) always uses the latest closures.
    val transformState = rememberUpdatedState(transform)
    val fallbackState = rememberUpdatedState(fallback)
    val onStatusState = rememberUpdatedState(onStatus)

    // All of this state is keyed on moduleId, so switching module drops the previous module's
    // content and status and starts again from the fallback.
    var shown by remember(moduleId) { mutableStateOf<T?>(null) }
    var source by remember(moduleId) { mutableStateOf(LearningContentSource.NONE) }
    // A value of 0 means there is no saved time; it is set only when the saved copy is what is
    // shown.
    var savedAt by remember(moduleId) { mutableLongStateOf(0L) }
    var refreshing by remember(moduleId) { mutableStateOf(false) }
    var notice by remember(moduleId) { mutableStateOf<String?>(null) }

    // Numbers each attempt so that only the most recent one clears the "refreshing" flag; an older,
    // slower attempt finishing late must not switch it off while a newer one is still running.
    val requestCounter = remember(moduleId) { AtomicInteger(0) }

    // Starts at the refresh key seen when the module first composes, so the first load does not
    // count as a user refresh. For example, with refreshKey 3 the first run sees 3 == 3 and does
    // not refresh; bumping the key to 4 sees 3 != 4 and does.
    val lastRefreshKey = remember(moduleId) { mutableIntStateOf(refreshKey) }

    // Meter usage of the module's feature while this host is on screen.
    val trackedFeature = remember(moduleId) { LearningContentService.featureTagFor(moduleId) }
    // Keyed on the feature tag, so a module change stops the old meter in onDispose before
    // starting the new one. Modules with no tag are never metered.
    DisposableEffect(trackedFeature) {
        if (trackedFeature != null) {
            FeatureUsageTracker.startLocalMeter(context, trackedFeature, "Learning content")
        }
        onDispose {
            if (trackedFeature != null) {
                FeatureUsageTracker.stopLocalMeter(context, trackedFeature)
            }
        }
    }

    // Changing the module or the refresh key cancels the running attempt and starts a new one with
    // a new ticket.
    LaunchedEffect(moduleId, refreshKey) {
        val ticket = requestCounter.incrementAndGet()
        val userAskedToRefresh = lastRefreshKey.intValue != refreshKey
        lastRefreshKey.intValue = refreshKey
        // Only a user refresh turns the indicator on; the first load runs without it.
        if (userAskedToRefresh) refreshing = true

        try {
            // ── 1. Show a fresh saved copy, unless the user asked for a refresh ────────────────
            val saved = withContext(Dispatchers.IO) { readSavedCopy(cacheDir, moduleId) }
            // A saved copy that is not fresh is not thrown away: it stays in saved and competes
            // with the fetched copy in step 2.
            val freshSaved = saved?.takeIf { LearningContentCache.isFresh(it) }

            if (freshSaved != null && !userAskedToRefresh) {
                val savedTransform = transformState.value
                val savedContent = withContext(Dispatchers.IO) {
                    readFreshSavedContent(freshSaved, savedTransform)
                }
                // If the fresh saved copy cannot be turned into content (null), the code falls
                // through to fetching instead of showing nothing.
                if (savedContent != null) {
                    shown = savedContent
                    source = LearningContentSource.SAVED_COPY
                    savedAt = freshSaved.fetchedAtMillis
                    notice = null
                    // Returning here skips both the fetch and the cache write; the finally block
                    // still runs and can clear the indicator.
                    return@LaunchedEffect
                }
            }

            // ── 2. Go and ask the website for the newest copy ──────────────────────────────────
            val outcome = withContext(Dispatchers.IO) { fetchLearningContentOutcome(moduleId) }
            // A fetch error becomes the notice even when content still ends up shown. The fetched
            // map below is the already-parsed content or, failing that, the parsed raw body.
            notice = outcome.error

            // Reading a saved copy is a disk-and-parse job too, so keep it on the IO dispatcher
            // like the fetch above.
            val freshMap = outcome.content
                ?: outcome.rawBody?.let { LearningContentService.parse(it) }
            // The transform is read again after the fetch, so the latest closure is applied to
            // both copies.
            val transform = transformState.value
            // Both copies go through the same transform, so the choice is between values of type
            // T. The saved copy is included here even when stale, and either side may be null.
            val saved2 = saved?.content?.let { withContext(Dispatchers.IO) { readSavedContent(it, transform) } }
            val fresh = freshMap?.let { withContext(Dispatchers.IO) { readFreshContent(it, transform) } }
            val chosen = LearningContentChoice.choose(savedCopy = saved2, fromWebsite = fresh)
            shown = chosen.content
            source = chosen.source
            // The saved time is kept only when the saved copy won; when the fetched copy is shown
            // it reports 0.
            savedAt = if (chosen.source == LearningContentSource.SAVED_COPY && saved != null) {
                saved.fetchedAtMillis
            } else {
                0L
            }
            // Only the *genuinely new* copy is remembered. Re-saving a stale one would be renewing it.
            // Written to disk off the main thread.
            if (fresh != null && freshMap != null) {
                // The untransformed map is what gets written, so a later read can apply whatever
                // transform is current then.
                withContext(Dispatchers.IO) { writeLearningContentCache(cacheDir, moduleId, freshMap) }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // A failure does not clear the shown content. Whatever was on screen stays, and only
            // the notice changes.
            notice = "We could not reach the website just now. The lessons you already have are still here."
            SafeLog.w("LearningContent", "Could not refresh the content of '$moduleId'.", e)
        } finally {
            // Only the newest attempt may switch the indicator off — an older, slower request must not.
            if (requestCounter.get() == ticket) refreshing = false
        }
    }

    // Keep the page's own chrome in step with what is on screen.
    LaunchedEffect(shown, refreshing, source, savedAt, notice) {
        // Runs again after any of the five values changes and calls the latest onStatus.
        // hasContent follows the source, so while only the fallback is displayed the status says
        // there is no content.
        onStatusState.value(
            LearningContentStatus(
                isRefreshing = refreshing,
                isServerContent = source != LearningContentSource.NONE,
                source = source,
                isSavedCopyOutOfDate = source == LearningContentSource.SAVED_COPY &&
                    LearningContentCache.isOutOfDate(savedAt),
                notice = notice
            )
        )
    }

    // Until an attempt sets shown, the caller's current fallback is rendered. After that, the
    // fallback is no longer used for this module.
    @Suppress("UNCHECKED_CAST")
    content(shown ?: fallbackState.value as T)
}

/** Wraps a bare content map so the [LearningContent] readers can be used on it. */
fun Map<String, Any?>.asSharedContent() = LearningContent(moduleId = "", content = this, fetchedAtMillis = 0L)

/**
 * A whitespace-only stored value is replaced by the fallback as well, not only a missing one.
 */
fun Map<String, Any?>.docText(key: String, fallback: String = ""): String =
    asSharedContent().string(key, fallback).ifBlank { fallback }

fun Map<String, Any?>.docInt(key: String, fallback: Int = 0): Int =
    asSharedContent().int(key, fallback)

fun Map<String, Any?>.docBoolean(key: String, fallback: Boolean = false): Boolean =
    asSharedContent().boolean(key, fallback)

/**
 * A missing key is handled by LearningContent.objects; toLearningGuide maps over whatever list
 * comes back.
 */
fun Map<String, Any?>.docObjects(key: String): List<Map<String, Any?>> =
    asSharedContent().objects(key)

fun Map<String, Any?>.docTexts(key: String): List<String> =
    asSharedContent().strings(key)

@Composable
fun LearningGuideCard(guide: LearningGuide, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = AppShape.card,
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = BorderStroke(1.dp, colors.outlineVariant.copy(alpha = 0.45f))
    ) {
        // The card shows title, summary, sections, FAQs and tips in that order, in one column with
        // 10dp gaps. A blank title, summary, heading, body, question or answer is skipped rather
        // than leaving an empty Text.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (guide.title.isNotBlank()) {
                Text(guide.title, color = colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            if (guide.summary.isNotBlank()) {
                Text(
                    guide.summary, color = colors.onSurfaceVariant,
                    fontSize = 13.sp, lineHeight = 18.sp
                )
            }
            guide.sections.forEach { section ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (section.heading.isNotBlank()) {
                        Text(
                            section.heading, color = colors.onSurface,
                            fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                    if (section.body.isNotBlank()) {
                        Text(
                            section.body, color = colors.onSurfaceVariant,
                            fontSize = 12.5.sp, lineHeight = 17.sp
                        )
                    }
                    // Section points and the guide's tips use the same bullet row.
                    section.points.forEach { point ->
                        GuideLine(point)
                    }
                }
            }
            guide.questions.forEach { faq ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    if (faq.question.isNotBlank()) {
                        Text(
                            faq.question, color = colors.onSurface,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                    if (faq.answer.isNotBlank()) {
                        Text(
                            faq.answer, color = colors.onSurfaceVariant,
                            fontSize = 12.5.sp, lineHeight = 17.sp
                        )
                    }
                }
            }
            // Tips come last and carry no heading of their own.
            guide.tips.forEach { tip ->
                GuideLine(tip)
            }
        }
    }
}

@Composable
private fun GuideLine(text: String) {
    val colors = MaterialTheme.colorScheme
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // With 6dp top padding, the 6dp dot sits beside the first line of text. Top alignment
        // keeps it there when the text wraps onto more lines.
        Box(
            modifier = Modifier
                .padding(top = 6.dp, end = 8.dp)
                .size(6.dp)
                .clip(CircleShape)
                .background(colors.primary)
        )
        // weight(1f) gives the text all the width left after the dot, so long lines wrap within
        // the row.
        Text(
            text, modifier = Modifier.weight(1f), color = colors.onSurfaceVariant,
            fontSize = 12.5.sp, lineHeight = 17.sp
        )
    }
}
