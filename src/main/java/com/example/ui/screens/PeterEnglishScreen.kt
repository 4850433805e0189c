/*
 * The Peter English lessons screen that the apps menu opens. LearningContentHost loads the
 * published "peter_english" course (saved copy or website) and PeterEnglishDocument turns it into
 * lessons. The list shows today's XP, streak and stamina (hearts) above the lessons and the course
 * guide; a tapped lesson runs its scenario quiz one question at a time. Progress is kept in
 * private preferences as PeterEnglishLessonStore's JSON: an open lesson is saved after every
 * answer and reopened on the next visit (restoreLessonIfNeeded), a lesson that vanished from the
 * course is dropped (clearStaleActiveLesson), and a finished lesson awards its points once a day
 * through PeterEnglishLessonRules.
 */
package com.example.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.LearningContentHost
import com.example.ui.components.LearningContentStatus
import com.example.ui.components.LearningGuideCard
import com.example.ui.components.TronIcon
import com.example.ui.components.toLearningGuide
import com.example.ui.theme.AppShape
import com.example.util.LearningContentService
import com.example.util.LearningContentSource
import com.example.util.PeterEnglishLessonMessage
import com.example.util.PeterEnglishLessonRules
import com.example.util.PeterEnglishLessonSave
import com.example.util.PeterEnglishLessonStore
import com.example.util.PeterEnglishModuleResult
import com.example.util.PeterEnglishProgressFile

private const val PETER_PREFS = "peter_english"
private const val KEY_XP = "total_xp"
private const val KEY_STREAK = "streak"
private const val KEY_LAST_FINISHED_DAY = "last_finished_day"
private const val KEY_HEARTS = "hearts"
private const val KEY_HEARTS_DAY = "hearts_day"

/** Builds the screen's content from the published course document. */
internal fun peterEnglishContentOf(document: Map<String, Any?>): PeterEnglishContent =
    PeterEnglishContent(
        lessons = PeterEnglishDocument.lessonsFrom(document),
        guide = document.toLearningGuide(),
        maxHearts = PeterEnglishDocument.maxHeartsFrom(document),
    )

/**
 * Finishes a lesson: awards its points once a day, advances the streak and returns the message to
 * show. [progress] is the day's progress file, already passed through forDay.
 */
internal fun finishPeterLesson(
    context: Context,
    progress: MutableState<PeterEnglishProgressFile>,
    result: PeterEnglishModuleResult,
    today: Long,
): String {
    val prefs = context.getSharedPreferences(PETER_PREFS, Context.MODE_PRIVATE)
    val earned = if (PeterEnglishLessonRules.canAward(progress.value, result)) {
        PeterEnglishLessonRules.pointsEarned(result)
    } else 0
    // A lesson finished again the same day earns nothing, but is closed all the same.
    progress.value = PeterEnglishLessonRules.awarded(progress.value, result).let {
        it.copy(openLessonId = if (it.openLessonId == result.lessonId) "" else it.openLessonId, lessons = it.lessons - result.lessonId)
    }
    val lastDay = prefs.getLong(KEY_LAST_FINISHED_DAY, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
    prefs.edit()
        .putString(PeterEnglishLessonStore.KEY, PeterEnglishLessonStore.encode(progress.value))
        .putInt(KEY_XP, prefs.getInt(KEY_XP, 0) + earned)
        .putInt(KEY_STREAK, PeterEnglishProgress.streakAfterDay(prefs.getInt(KEY_STREAK, 0), lastDay, today))
        .putLong(KEY_LAST_FINISHED_DAY, today)
        .apply()
    return PeterEnglishLessonMessage.lessonFinishedMessage(earned, result.ranOutOfStamina)
}

@Composable
fun PeterEnglishScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(PETER_PREFS, Context.MODE_PRIVATE) }
    val today = remember { PeterEnglishProgress.dayNumber(System.currentTimeMillis()) }

    // Saved progress for today: a new day clears only the once-a-day award list.
    val progressFile = remember {
        mutableStateOf(
            PeterEnglishLessonRules.forDay(
                PeterEnglishLessonStore.decode(prefs.getString(PeterEnglishLessonStore.KEY, null)),
                today,
            )
        )
    }
    // Every change of saved progress is written straight back.
    val updateProgress: ((PeterEnglishProgressFile) -> PeterEnglishProgressFile) -> Unit = { transform ->
        progressFile.value = transform(progressFile.value)
        prefs.edit().putString(PeterEnglishLessonStore.KEY, PeterEnglishLessonStore.encode(progressFile.value)).apply()
    }
    val activeLessonId = remember { mutableStateOf<String?>(null) }
    val restoredLessonId = remember { mutableStateOf<String?>(null) }
    val contentSource = remember { mutableStateOf(LearningContentSource.NONE) }
    var status by remember { mutableStateOf(LearningContentStatus()) }
    var refreshKey by remember { mutableIntStateOf(0) }
    var finishedMessage by remember { mutableStateOf<String?>(null) }

    // Back leaves an open lesson first (its progress stays saved), then the screen.
    BackHandler(enabled = true) {
        if (activeLessonId.value != null) activeLessonId.value = null else onBack()
    }

    LearningContentHost(
        moduleId = LearningContentService.MODULE_PETER_ENGLISH,
        fallback = PeterEnglishContent(emptyList(), null, PeterEnglishProgress.DEFAULT_MAX_HEARTS),
        transform = ::peterEnglishContentOf,
        refreshKey = refreshKey,
        onStatus = {
            status = it
            contentSource.value = it.source
        },
    ) { content ->
        val activeLesson = content.lessons.firstOrNull { it.id == activeLessonId.value }
        LaunchedEffect(content, activeLesson) {
            restoreLessonIfNeeded(content, activeLessonId, restoredLessonId, progressFile)
            clearStaleActiveLesson(activeLesson, updateProgress, activeLessonId, contentSource)
        }
        // Hearts are a daily allowance shared by every lesson.
        val hearts = remember(content.maxHearts, progressFile.value) {
            mutableIntStateOf(
                PeterEnglishProgress.heartsFor(prefs.getInt(KEY_HEARTS, -1), prefs.getLong(KEY_HEARTS_DAY, -1L), today, content.maxHearts)
            )
        }
        val spendHeart = {
            hearts.intValue = (hearts.intValue - 1).coerceAtLeast(0)
            prefs.edit().putInt(KEY_HEARTS, hearts.intValue).putLong(KEY_HEARTS_DAY, today).apply()
        }

        Surface(modifier = modifier.fillMaxSize().testTag("peter_english_screen"), color = MaterialTheme.colorScheme.background) {
            if (activeLesson == null) {
                PeterLessonList(
                    content = content,
                    status = status,
                    // Re-read after each finished lesson, which sets finishedMessage.
                    xp = remember(finishedMessage) { prefs.getInt(KEY_XP, 0) },
                    streak = remember(finishedMessage) { prefs.getInt(KEY_STREAK, 0) },
                    hearts = hearts.intValue,
                    finishedMessage = finishedMessage,
                    onDismissMessage = { finishedMessage = null },
                    onBack = onBack,
                    onRefresh = { refreshKey += 1 },
                    onOpen = { lesson ->
                        finishedMessage = null
                        // A lesson the user picks settles what is open, so no saved one is
                        // reopened over it later.
                        restoredLessonId.value = lesson.id
                        activeLessonId.value = lesson.id
                    },
                )
            } else {
                PeterLessonQuiz(
                    lesson = activeLesson,
                    saved = PeterEnglishLessonRules.restore(progressFile.value, activeLesson.id, activeLesson.questions.size, hearts.intValue, today),
                    hearts = hearts.intValue,
                    onWrongAnswer = spendHeart,
                    onSave = { save -> updateProgress { PeterEnglishLessonRules.withProgress(it, save.copy(heartsLeft = hearts.intValue, savedOnDay = today)) } },
                    onFinish = { result ->
                        finishedMessage = finishPeterLesson(context, progressFile, result, today)
                        activeLessonId.value = null
                    },
                    onClose = { activeLessonId.value = null },
                )
            }
        }
    }
}

/** The lesson list: header, stats, the host's notices, the course guide and one card a lesson. */
@Composable
private fun PeterLessonList(
    content: PeterEnglishContent,
    status: LearningContentStatus,
    xp: Int,
    streak: Int,
    hearts: Int,
    finishedMessage: String?,
    onDismissMessage: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpen: (PeterEnglishLesson) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                IconButton(onClick = onBack) { ComposableSingletonsPeterEnglishScreenKt.peterEnglishBackIcon() }
                Text("Peter English", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onRefresh, enabled = !status.isRefreshing) {
                    TronIcon(Icons.Filled.Refresh, contentDescription = "Refresh lessons")
                }
            }
            Text("⭐ $xp XP   🔥 $streak day streak   ❤️ $hearts stamina", style = MaterialTheme.typography.bodyMedium)
        }
        // The host's notice (a failed fetch) wins over the saved-copy note.
        val notice = when {
            status.notice != null -> PeterEnglishLessonMessage.cannotReachMessage(status.notice)
            status.source == LearningContentSource.SAVED_COPY -> PeterEnglishLessonMessage.savedCopyMessage(status.isSavedCopyOutOfDate)
            else -> null
        }
        if (notice != null) item { Text(notice, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (finishedMessage != null) item {
            Card(modifier = Modifier.fillMaxWidth(), shape = AppShape.card) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(finishedMessage, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = onDismissMessage) { ComposableSingletonsPeterEnglishScreenKt.peterEnglishCloseIcon() }
                }
            }
        }
        content.guide?.let { guide -> item { LearningGuideCard(guide) } }
        if (content.lessons.isEmpty() && !status.isRefreshing) item {
            Text("No lessons yet. Tap refresh when you have a connection.", style = MaterialTheme.typography.bodyMedium)
        }
        items(content.lessons, key = { it.id }) { lesson ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onOpen(lesson) },
                shape = AppShape.card,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(lesson.icon, fontSize = 26.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(lesson.title, fontWeight = FontWeight.Bold)
                        if (lesson.subtitle.isNotBlank()) Text(lesson.subtitle, style = MaterialTheme.typography.bodySmall)
                        Text("${lesson.category} · ${lesson.level} · ${lesson.questions.size} scenarios", style = MaterialTheme.typography.labelSmall)
                    }
                    Text("+${lesson.xpReward} XP", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * One lesson's quiz. It starts from [saved] when there is one, spends a heart on each wrong
 * answer, saves its place after every answer and ends when the questions or today's hearts run
 * out.
 */
@Composable
private fun PeterLessonQuiz(
    lesson: PeterEnglishLesson,
    saved: PeterEnglishLessonSave?,
    hearts: Int,
    onWrongAnswer: () -> Unit,
    onSave: (PeterEnglishLessonSave) -> Unit,
    onFinish: (PeterEnglishModuleResult) -> Unit,
    onClose: () -> Unit,
) {
    var index by remember(lesson.id) { mutableIntStateOf(saved?.questionIndex ?: 0) }
    var correct by remember(lesson.id) { mutableIntStateOf(saved?.correctAnswers ?: 0) }
    var chosen by remember(lesson.id) { mutableStateOf<Int?>(null) }
    var submitted by remember(lesson.id) { mutableStateOf(saved?.isSubmitted ?: false) }
    var lastCorrect by remember(lesson.id) { mutableStateOf(saved?.isCorrect ?: false) }
    val question = lesson.questions[index.coerceIn(0, lesson.questions.lastIndex)]

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                TextButton(onClick = onClose, content = ComposableSingletonsPeterEnglishScreenKt.backToModulesLabel)
                Spacer(Modifier.weight(1f))
                Text("❤️ $hearts", fontWeight = FontWeight.Bold)
            }
            Text(lesson.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("Scenario ${index + 1} of ${lesson.questions.size}", style = MaterialTheme.typography.labelMedium)
        }
        if (question.scenario.isNotBlank()) item { Text(question.scenario, style = MaterialTheme.typography.bodyMedium) }
        item { Text(question.prompt, fontWeight = FontWeight.SemiBold) }
        items(question.options.size) { option ->
            val tint = when {
                !submitted -> MaterialTheme.colorScheme.outlineVariant
                option == question.correctIndex -> MaterialTheme.colorScheme.primary
                option == chosen -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.outlineVariant
            }
            OutlinedButton(
                onClick = {
                    if (submitted || hearts <= 0) return@OutlinedButton
                    chosen = option
                    submitted = true
                    lastCorrect = option == question.correctIndex
                    if (lastCorrect) correct += 1 else onWrongAnswer()
                    onSave(PeterEnglishLessonSave(lesson.id, index, correct, isSubmitted = true, isCorrect = lastCorrect))
                },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, tint),
            ) { Text(question.options[option], modifier = Modifier.fillMaxWidth()) }
        }
        if (submitted) item {
            Text(if (lastCorrect) "Correct!" else "Not quite.", fontWeight = FontWeight.Bold)
            if (question.explanation.isNotBlank()) Text(question.explanation, style = MaterialTheme.typography.bodySmall)
            if (question.executiveTip.isNotBlank()) Text("Tip: ${question.executiveTip}", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            val isLast = index >= lesson.questions.lastIndex
            val outOfHearts = hearts <= 0
            Button(
                onClick = {
                    if (isLast || outOfHearts) {
                        onFinish(PeterEnglishModuleResult(lesson.id, lesson.xpReward, correct, lesson.questions.size, ranOutOfStamina = outOfHearts && !isLast))
                    } else {
                        index += 1
                        chosen = null
                        submitted = false
                        onSave(PeterEnglishLessonSave(lesson.id, index, correct))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (isLast || outOfHearts) "Finish module" else "Next scenario") }
        }
        if (submitted && lesson.phraseVault.isNotEmpty() && index >= lesson.questions.lastIndex) item {
            Text("Phrase vault", fontWeight = FontWeight.Bold)
            lesson.phraseVault.forEach { phrase ->
                Text("“${phrase.englishPhrase}” — ${phrase.contextUsage} (${phrase.formalityScore})", style = MaterialTheme.typography.bodySmall)
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}
