/*
 * The AI calorie lens: photograph a plate (camera or gallery), have Gemini read it, and add the
 * dish to today's food diary against a daily calorie goal. The user's own AI Studio key is kept in
 * the screen's preferences. Each photo is read by two Gemini models at once; the first usable
 * answer wins (GeminiFoodReadingTask), and when neither gives one the screen says it could not
 * work it out, with the first reason a model gave (GeminiReasoningFallback). The diary holds only
 * today's entries and starts empty on a new day. The screen is a metered feature.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronConsoleAlertDialog
import com.example.util.FeatureUsageTracker
import com.example.util.SafeLog
import com.example.util.SecretHider
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "GeminiCalorieTracker"
private const val PREFS = "gemini_calorie_tracker_prefs"
private const val KEY_API = "gemini_api_key"
private const val KEY_GOAL = "daily_calorie_goal"
private const val KEY_DIARY_DAY = "diary_day"
private const val KEY_DIARY = "diary_json"
private const val DEFAULT_GOAL = 2000

/**
 * The Gemini models each photo is read by, fastest first. The setting `whocaller.geminiApiUrl`
 * (the models' base URL) points runs and tests elsewhere; it defaults to Google's.
 */
private val GEMINI_FOOD_ENDPOINTS: List<String>
    get() = (System.getProperty("whocaller.geminiApiUrl")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        ?: "https://generativelanguage.googleapis.com/v1beta/models")
        .let { base -> listOf("$base/gemini-2.0-flash:generateContent", "$base/gemini-1.5-flash:generateContent") }

/** What the models are asked; the answer must be one JSON object with these keys. */
private const val FOOD_PROMPT =
    "You are a dietitian. Look at this photo. If it does not show food or a drink, answer " +
        "{\"is_food\":false,\"denial_reason\":\"<why>\"}. Otherwise answer only with JSON: " +
        "{\"is_food\":true,\"dish_name\":\"\",\"calories_kcal\":0,\"protein_g\":0,\"carbs_g\":0," +
        "\"fat_g\":0,\"fiber_g\":0,\"health_grade\":\"A-E\",\"advice\":\"\",\"reasoning\":\"\"} " +
        "for the whole portion shown."

private val httpClient by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).build()
}

/** One dish added to today's diary. */
private data class DiaryEntry(val dishName: String, val caloriesKcal: Int, val time: String)

/** The calorie lens screen; [onBack] leaves it. */
@Composable
fun GeminiCalorieTrackerScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    DisposableEffect(Unit) {
        FeatureUsageTracker.ensureMeteringActive(context, "GEMINI_CALORIE_TRACKER", "Screen Entry")
        onDispose { }
    }

    val geminiApiKey = remember { mutableStateOf("") }
    var keyDraft by remember { mutableStateOf("") }
    var editingKey by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        geminiApiKey.value = loadStoredGeminiApiKey(context, preferences)
        editingKey = geminiApiKey.value.isBlank()
    }
    var goal by remember { mutableStateOf(preferences.getInt(KEY_GOAL, DEFAULT_GOAL)) }
    var goalDraft by remember { mutableStateOf("") }
    var editingGoal by remember { mutableStateOf(false) }
    var diary by remember { mutableStateOf(loadDiary(preferences)) }

    val selectedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val analysisResult = remember { mutableStateOf<CalorieAnalysisResult?>(null) }
    val isAnalyzing = remember { mutableStateOf(false) }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            selectedBitmap.value = bitmap
            analysisResult.value = null
        }
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) { loadGalleryPhoto(context, uri, selectedBitmap, analysisResult) }
        }
    }

    val eaten = diary.sumOf { it.caloriesKcal }
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("gemini_calorie_tracker_screen")
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsGeminiCalorieTrackerScreenKt.calorieTrackerBackIcon)
            Text("AI Calorie Lens", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { keyDraft = geminiApiKey.value; editingKey = true }) { Text("Key") }
        }

        if (editingKey) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Paste your own Gemini key from Google AI Studio. It stays on this phone.")
                    OutlinedTextField(
                        value = keyDraft,
                        onValueChange = { keyDraft = it },
                        label = ComposableSingletonsGeminiCalorieTrackerScreenKt.geminiKeyLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                val key = keyDraft.trim()
                                scope.launch {
                                    saveGeminiApiKey(context, preferences, key)
                                    geminiApiKey.value = key
                                    editingKey = key.isBlank()
                                }
                            },
                            content = ComposableSingletonsGeminiCalorieTrackerScreenKt.saveGeminiKeyText,
                        )
                        OutlinedButton(onClick = { editingKey = false }, content = ComposableSingletonsGeminiCalorieTrackerScreenKt.cancelGeminiKeyText)
                    }
                }
            }
        }

        // Today's total against the goal; tapping the goal edits it.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Today: $eaten / $goal kcal", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = { goalDraft = goal.toString(); editingGoal = true }) { Text("Goal") }
                }
                LinearProgressIndicator(
                    progress = { if (goal > 0) (eaten.toFloat() / goal).coerceIn(0f, 1f) else 0f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        val bitmap = selectedBitmap.value
        if (bitmap == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { cameraLauncher.launch(null) }, modifier = Modifier.weight(1f), content = ComposableSingletonsGeminiCalorieTrackerScreenKt.cameraButtonContent)
                OutlinedButton(onClick = { galleryLauncher.launch("image/*") }, modifier = Modifier.weight(1f), content = ComposableSingletonsGeminiCalorieTrackerScreenKt.galleryButtonContent)
            }
        } else {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Selected food photo",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(220.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { selectedBitmap.value = null; analysisResult.value = null },
                    content = ComposableSingletonsGeminiCalorieTrackerScreenKt.retakePhotoText,
                )
                Button(
                    onClick = {
                        isAnalyzing.value = true
                        scope.launch { analyzeSelectedFood(context, selectedBitmap, geminiApiKey, analysisResult, isAnalyzing) }
                    },
                    enabled = !isAnalyzing.value && geminiApiKey.value.isNotBlank(),
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletonsGeminiCalorieTrackerScreenKt.analyzeWithGeminiButtonContent,
                )
            }
        }

        if (isAnalyzing.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator()
                Text("Gemini is reading your plate…")
            }
        }

        analysisResult.value?.let { result ->
            CalorieResultCard(result) {
                val entry = DiaryEntry(
                    result.dishName.ifBlank { "Meal" },
                    result.caloriesKcal ?: 0,
                    SimpleDateFormat("hh:mm a", Locale.US).format(Date()),
                )
                diary = loadDiary(preferences) + entry
                saveDiary(preferences, diary)
                selectedBitmap.value = null
                analysisResult.value = null
            }
        }

        Text("Today's diary", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        if (diary.isEmpty()) Text("Nothing logged yet today.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        diary.forEachIndexed { index, entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(entry.dishName, fontWeight = FontWeight.SemiBold)
                    Text("${entry.caloriesKcal} kcal · ${entry.time}", style = MaterialTheme.typography.bodySmall)
                }
                IconButton(
                    onClick = {
                        diary = loadDiary(preferences).filterIndexed { i, _ -> i != index }
                        saveDiary(preferences, diary)
                    },
                    content = ComposableSingletonsGeminiCalorieTrackerScreenKt.deleteDiaryEntryIcon,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    if (editingGoal) {
        TronConsoleAlertDialog(
            onDismissRequest = { editingGoal = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        goalDraft.toIntOrNull()?.takeIf { it > 0 }?.let {
                            goal = it
                            preferences.edit().putInt(KEY_GOAL, it).apply()
                        }
                        editingGoal = false
                    },
                    content = ComposableSingletonsGeminiCalorieTrackerScreenKt.updateGoalText,
                )
            },
            dismissButton = { TextButton(onClick = { editingGoal = false }, content = ComposableSingletonsGeminiCalorieTrackerScreenKt.cancelGoalText) },
            text = {
                OutlinedTextField(
                    value = goalDraft,
                    onValueChange = { goalDraft = it.filter(Char::isDigit) },
                    label = ComposableSingletonsGeminiCalorieTrackerScreenKt.targetCaloriesLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            },
        )
    }
}

/** What Gemini made of the photo: the dish and its macros, or why it would not read it. */
@Composable
private fun CalorieResultCard(result: CalorieAnalysisResult, onAdd: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when (result.status) {
                CalorieAnalysisStatus.NOT_FOOD -> {
                    ComposableSingletonsGeminiCalorieTrackerScreenKt.analysisDeniedIcon()
                    Text(result.denialReason ?: "This does not look like food.", fontWeight = FontWeight.Bold)
                    ComposableSingletonsGeminiCalorieTrackerScreenKt.retakeFoodPhotoHint()
                }
                CalorieAnalysisStatus.COULD_NOT_WORK_OUT -> {
                    Text("Gemini could not work this plate out.", fontWeight = FontWeight.Bold)
                    if (result.reasoning.isNotBlank()) Text(result.reasoning, style = MaterialTheme.typography.bodySmall)
                }
                CalorieAnalysisStatus.READY -> {
                    Text(result.dishName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("${result.caloriesKcal ?: 0} kcal" + (result.healthGrade?.let { " · Grade $it" } ?: ""))
                    Text(
                        "Protein ${result.proteinG ?: 0} g · Carbs ${result.carbsG ?: 0} g · Fat ${result.fatG ?: 0} g · Fibre ${result.fiberG ?: 0} g",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (result.advice.isNotBlank()) Text(result.advice, style = MaterialTheme.typography.bodySmall)
                    Button(onClick = onAdd, content = ComposableSingletonsGeminiCalorieTrackerScreenKt.addToDiaryButtonContent)
                }
            }
        }
    }
}

/** Today's diary; an entry list saved on an earlier day is not today's and reads as empty. */
private fun loadDiary(prefs: SharedPreferences): List<DiaryEntry> {
    if (prefs.getString(KEY_DIARY_DAY, "") != today()) return emptyList()
    return runCatching {
        val array = JSONArray(prefs.getString(KEY_DIARY, "[]"))
        List(array.length()) { i ->
            val o = array.getJSONObject(i)
            DiaryEntry(o.optString("dish"), o.optInt("kcal"), o.optString("time"))
        }
    }.getOrDefault(emptyList())
}

private fun saveDiary(prefs: SharedPreferences, entries: List<DiaryEntry>) {
    val array = JSONArray()
    entries.forEach { array.put(JSONObject().put("dish", it.dishName).put("kcal", it.caloriesKcal).put("time", it.time)) }
    prefs.edit().putString(KEY_DIARY_DAY, today()).putString(KEY_DIARY, array.toString()).apply()
}

private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** The stored Gemini key, or "" when none was saved. */
private suspend fun readGeminiApiKey(context: Context, preferences: SharedPreferences): String =
    withContext(Dispatchers.IO) { preferences.getString(KEY_API, "").orEmpty() }

/** Stores [key]; a blank key removes the stored one. */
private suspend fun writeGeminiApiKey(context: Context, preferences: SharedPreferences, key: String) {
    withContext(Dispatchers.IO) {
        if (key.isBlank()) preferences.edit().remove(KEY_API).apply() else preferences.edit().putString(KEY_API, key).apply()
    }
}

/**
 * Decodes the photo at [uri] in software, scaled down so that its longer side is at most
 * [maxSize] pixels; null when it cannot be read.
 */
internal fun loadScaledBitmapFromUri(context: Context, uri: Uri, maxSize: Int): Bitmap? =
    runCatching {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val longer = maxOf(info.size.width, info.size.height)
            if (longer > maxSize) {
                decoder.setTargetSize(info.size.width * maxSize / longer, info.size.height * maxSize / longer)
            }
        }
    }.onFailure { SafeLog.w(TAG, "The picked photo could not be read", it) }.getOrNull()

/**
 * Reads [bitmap] with every model at once. The first usable answer wins; when none is usable the
 * result is "could not work it out" with the first reason a model gave.
 */
internal suspend fun analyzeFoodWithGemini(context: Context, bitmap: Bitmap, apiKey: String): CalorieAnalysisResult =
    coroutineScope {
        val base64 = withContext(Dispatchers.Default) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
        val winner = CompletableDeferred<CalorieAnalysisResult?>()
        val readings = GEMINI_FOOD_ENDPOINTS.map { endpoint ->
            async(Dispatchers.IO) { GeminiFoodReadingTask(endpoint, base64, FOOD_PROMPT, apiKey, winner).analyze() }
        }
        launch { GeminiReasoningFallback(readings, winner).fallback() }
        val result = winner.await() ?: CalorieAnalysisResult()
        readings.forEach { it.cancel() }
        result
    }

/**
 * One blocking generateContent call to [endpoint] with the photo and [promptText]; null when the
 * call fails or the answer is not the JSON asked for.
 */
internal fun readFoodFromModel(endpoint: String, base64Data: String, promptText: String, activeKey: String): CalorieAnalysisResult? {
    val body = JSONObject().put(
        "contents",
        JSONArray().put(
            JSONObject().put(
                "parts",
                JSONArray()
                    .put(JSONObject().put("text", promptText))
                    .put(JSONObject().put("inline_data", JSONObject().put("mime_type", "image/jpeg").put("data", base64Data)))
            )
        )
    ).put("generationConfig", JSONObject().put("response_mime_type", "application/json"))
    val request = Request.Builder()
        .url(endpoint)
        .header("x-goog-api-key", activeKey)
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    return try {
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                SafeLog.w(TAG, "The food model answered ${response.code}")
                return null
            }
            val text = JSONObject(response.body?.string().orEmpty())
                .getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts").getJSONObject(0)
                .getString("text")
            parseFoodReading(JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1)))
        }
    } catch (e: Exception) {
        SafeLog.w(TAG, "The food model could not be read: ${SecretHider.describe(e)}")
        null
    }
}

/** Turns the model's JSON answer into a result. */
private fun parseFoodReading(o: JSONObject): CalorieAnalysisResult {
    fun int(key: String): Int? = if (o.has(key) && !o.isNull(key)) o.optDouble(key).toInt() else null
    if (!o.optBoolean("is_food", true)) {
        return CalorieAnalysisResult(
            status = CalorieAnalysisStatus.NOT_FOOD,
            reasoning = o.optString("reasoning"),
            denialReason = o.optString("denial_reason").ifBlank { null },
        )
    }
    val kcal = int("calories_kcal")
    return CalorieAnalysisResult(
        status = if (kcal != null) CalorieAnalysisStatus.READY else CalorieAnalysisStatus.COULD_NOT_WORK_OUT,
        dishName = o.optString("dish_name"),
        caloriesKcal = kcal,
        proteinG = int("protein_g"),
        carbsG = int("carbs_g"),
        fatG = int("fat_g"),
        fiberG = int("fiber_g"),
        healthGrade = o.optString("health_grade").ifBlank { null },
        advice = o.optString("advice"),
        reasoning = o.optString("reasoning"),
    )
}

/*
 * Reads the stored Gemini API key by delegating to readGeminiApiKey with the given preferences.
 */
private suspend fun loadStoredGeminiApiKey(
    context: Context,
    preferences: SharedPreferences
): String = readGeminiApiKey(context, preferences)

/*
 * Persists the given Gemini API key by delegating to writeGeminiApiKey with the preferences.
 */
private suspend fun saveGeminiApiKey(
    context: Context,
    preferences: SharedPreferences,
    key: String
) = writeGeminiApiKey(context, preferences, key)

/*
 * Runs Gemini calorie analysis on the selected bitmap with the current key, then stores the result
 * and clears the analyzing flag.
 */
private suspend fun analyzeSelectedFood(
    context: Context,
    selectedBitmap: MutableState<Bitmap?>,
    geminiApiKey: MutableState<String>,
    analysisResult: MutableState<CalorieAnalysisResult?>,
    isAnalyzing: MutableState<Boolean>
) {
    // Throws if no bitmap is selected, so callers must set one first.
    val bitmap = selectedBitmap.value!!
    val result = analyzeFoodWithGemini(context, bitmap, geminiApiKey.value)
    analysisResult.value = result
    isAnalyzing.value = false
}
