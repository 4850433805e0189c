/*
 * Builds a photo-prompt gallery from a loosely typed content document and hands individual prompts
 * off to ChatGPT, Gemini or the system share sheet. The parser turns the document's prompt entries
 * into AiPhotoPromptItem values and derives a category list from them. If no entry survives
 * validation, it shows the built-in OFFLINE_FALLBACK_PROMPTS instead and marks the gallery as not
 * live. The three launch helpers share the same pattern: build an intent, start it as a new task,
 * and report any failure through TronConsoleNotifier instead of throwing.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.ui.components.LearningContentHost
import com.example.ui.components.LearningContentStatus
import com.example.ui.components.LearningGuideCard
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronPulseIndicator
import com.example.ui.components.docBoolean
import com.example.ui.components.docInt
import com.example.ui.components.docObjects
import com.example.ui.components.docText
import com.example.ui.components.docTexts
import com.example.ui.components.toLearningGuide
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid


val OFFLINE_FALLBACK_PROMPTS = listOf(
    AiPhotoPromptItem(
        id = "p1",
        title = "Hyper-Realistic Studio Portrait",
        category = "Portraits",
        imageUrl = "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w\u003d600\u0026auto\u003dformat\u0026fit\u003dcrop\u0026q\u003d80",
        prompt = "Raw cinematic 8k portrait photography of a confident entrepreneur in a minimalist studio, dramatic rim lighting, soft catchlight in eyes, Hasselblad 80mm f/1.8 lens, natural skin texture, pore-level details, highly detailed, photorealistic.",
        model = "FLUX.1-Dev",
        aspectRatio = "9:16",
        styleTags = listOf("Studio", "8K UHD", "Hasselblad"),
        copyCount = 1420,
        isFeatured = true
    ),
    AiPhotoPromptItem(
        id = "p2",
        title = "Quantum Nebula Astronaut Explorer",
        category = "Sci-Fi",
        imageUrl = "https://images.unsplash.com/photo-1451187580459-43490279c0fa?w\u003d600\u0026auto\u003dformat\u0026fit\u003dcrop\u0026q\u003d80",
        prompt = "Cinematic 8k photograph of an astronaut in a high-tech gold-accented EVA suit floating outside an orbital space station, helmet visor reflecting a vibrant violet and cyan stellar nebula, Earth glowing below, raytracing photorealistic.",
        model = "FLUX.1-Dev",
        aspectRatio = "16:9",
        styleTags = listOf("Space", "Nebula", "Raytracing"),
        copyCount = 980
    ),
    AiPhotoPromptItem(
        id = "p3",
        title = "Cyberpunk Streetwear Neo-Tokyo",
        category = "Cyberpunk",
        imageUrl = "https://images.unsplash.com/photo-1509198397868-475647b2a1e5?w\u003d600\u0026auto\u003dformat\u0026fit\u003dcrop\u0026q\u003d80",
        prompt = "Futuristic cyberpunk portrait of a streetwear hero under torrential neon rain in Neo-Tokyo, glowing holographic visor, iridescent jacket reflections, turquoise and magenta neon backlight, ultra-sharp focus, octane render 8k.",
        model = "Midjourney v6.1",
        aspectRatio = "9:16",
        styleTags = listOf("Cyberpunk", "Octane Render", "Neon"),
        copyCount = 1290,
        isFeatured = true
    ),
    AiPhotoPromptItem(
        id = "p4",
        title = "Golden Hour Serenity \u0026 Prayer",
        category = "Cinematic",
        imageUrl = "https://images.unsplash.com/photo-1506744038136-46273834b3fb?w\u003d600\u0026auto\u003dformat\u0026fit\u003dcrop\u0026q\u003d80",
        prompt = "Serene person in peaceful deep prayer and meditation at sunrise, soft golden hour sunrays breaking through morning mist, warm ambient glow, ethereal atmosphere, bokeh background, cinematic depth of field, 35mm film aesthetic.",
        model = "FLUX.1-Dev",
        aspectRatio = "9:16",
        styleTags = listOf("Golden Hour", "Spiritual", "Cinematic"),
        copyCount = 890
    ),
    AiPhotoPromptItem(
        id = "p5",
        title = "Minimalist Architectural Villa",
        category = "Architecture",
        imageUrl = "https://images.unsplash.com/photo-1600585154340-be6161a56a0c?w\u003d600\u0026auto\u003dformat\u0026fit\u003dcrop\u0026q\u003d80",
        prompt = "Architectural photography of a contemporary brutalist concrete villa cantilevered over the Mediterranean sea at twilight, floor-to-ceiling glass, warm interior ambient illumination, infinity pool, architectural digest aesthetic.",
        model = "Gemini Imagen 3",
        aspectRatio = "16:9",
        styleTags = listOf("Architecture", "Minimalist", "Interior"),
        copyCount = 740
    ),
    AiPhotoPromptItem(
        id = "p6",
        title = "Ethereal Celestial Anime Sorceress",
        category = "Anime / 3D",
        imageUrl = "https://images.unsplash.com/photo-1579783900882-c0d3dad7b119?w\u003d600\u0026auto\u003dformat\u0026fit\u003dcrop\u0026q\u003d80",
        prompt = "Masterpiece anime illustration of an ethereal celestial sorceress wielding cosmic starlight, floating silver hair, iridescent celestial robes, glowing runic circles, Makoto Shinkai lighting, vibrant color palette, 8k wallpaper.",
        model = "Midjourney v6.1",
        aspectRatio = "9:16",
        styleTags = listOf("Anime", "Celestial", "Fantasy"),
        copyCount = 1120
    )
)

/**
 * Must stay below OFFLINE_FALLBACK_PROMPTS because top-level properties in one file initialize in
 * source order; distinct keeps first-seen order, so the six samples give six categories starting
 * with Portraits.
 */
private val DEFAULT_PROMPT_CATEGORIES = OFFLINE_FALLBACK_PROMPTS.map { it.category }.distinct()

/**
 * Copies the prompt to the clipboard and also passes it in the URL, so the user can paste it if
 * the query value is not picked up.
 */
fun openInChatGPT(context: Context, prompt: String) {
    try {
        // Copy prompt to clipboard first for immediate paste capability
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // The "AI Prompt" label is only the clip's description; the prompt text itself is the clip
        // content.
        val clip = android.content.ClipData.newPlainText("AI Prompt", prompt)
        clipboard.setPrimaryClip(clip)

        // Launch ChatGPT with the prompt passed as query parameter
        val chatgptUrl = "https://chatgpt.com/?q=" + android.net.Uri.encode(prompt)
        // Uri.encode percent-encodes spaces, commas and slashes, so the whole prompt arrives as a
        // single q value.
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(chatgptUrl))
        // NEW_TASK lets the launch work when the context is an Application or other non-Activity
        // context.
        intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        TronConsoleNotifier.notify(context, "Opened in ChatGPT with prompt prefilled!")
    } catch (e: Exception) {
        TronConsoleNotifier.notify(context, "Could not open ChatGPT: ${e.localizedMessage ?: e.message}")
    }
}

/**
 * The Gemini URL carries no prompt, so the clipboard copy is the only way the text reaches the
 * chat, which is why the message tells the user to paste.
 */
fun openInGemini(context: Context, prompt: String) {
    try {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText("AI Prompt", prompt)
        clipboard.setPrimaryClip(clip)

        // Launch official Gemini App/Web Interface
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://gemini.google.com/app"))
        intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        TronConsoleNotifier.notify(context, "📋 Prompt copied! Opening Gemini... Simply paste into chat box.")
    } catch (e: Exception) {
        TronConsoleNotifier.notify(context, "Could not open Gemini: ${e.localizedMessage ?: e.message}")
    }
}

/**
 * Unlike the other two helpers, this one does not touch the clipboard; the prompt travels only as
 * EXTRA_TEXT.
 */
fun sharePrompt(context: Context, prompt: String) {
    try {
        val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            putExtra(android.content.Intent.EXTRA_TEXT, prompt)
            type = "text/plain"
        }
        val chooser = android.content.Intent.createChooser(shareIntent, "Share Prompt")
        // The flag goes on the chooser because the chooser is the intent actually started.
        chooser.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(chooser)
    } catch (e: Exception) {
        TronConsoleNotifier.notify(context, "Could not share prompt: ${e.localizedMessage ?: e.message}")
    }
}

// Catalogue payload parsed from a content document

/**
 * Parses each entry under "prompts", then picks categories in priority order: those the document
 * declares, then those taken from parsed items, then the built-in defaults. Finally it prepends
 * "All".
 */
private fun Map<String, Any?>.toAiPromptGallery(): AiPromptGallery {
    val items = docObjects("prompts").mapNotNull { map ->
        val id = map.docText("id")
        val title = map.docText("title")
        val prompt = map.docText("prompt")
        // Entries with a blank id, title or prompt are dropped entirely rather than filled with
        // defaults.
        if (id.isBlank() || title.isBlank() || prompt.isBlank()) return@mapNotNull null

        // Tags may come as a list or as one comma-separated string
        val tags = map.docTexts("styleTags").ifEmpty {
            // The string form is split on commas, trimmed and stripped of blanks, so "Neon, , Rain
            // " becomes [Neon, Rain].
            map.docText("styleTags").split(",").map { it.trim() }.filter { it.isNotBlank() }
        }
        // Every other field falls back to a fixed default, so a minimal entry with only id, title
        // and prompt becomes category General, model FLUX.1-Dev and ratio 9:16.
        AiPhotoPromptItem(
            id = id,
            title = title,
            category = map.docText("category", "General"),
            imageUrl = map.docText("imageUrl"),
            prompt = prompt,
            negativePrompt = map.docText("negativePrompt", "blurry, bad quality"),
            model = map.docText("model", "FLUX.1-Dev"),
            aspectRatio = map.docText("aspectRatio", "9:16"),
            styleTags = tags.ifEmpty { listOf("8K", "Photorealistic") },
            copyCount = map.docInt("copyCount"),
            isFeatured = map.docBoolean("isFeatured")
        )
    }
    /**
     * Declared categories are kept even when they match no parsed item, so a filter chip can show
     * zero prompts.
     */
    val declaredCategories = this.docTexts("categories").map { it.trim() }.filter { it.isNotBlank() }.distinct()
    /**
     * The declared list wins outright. For example, declaring [Sci-Fi] with items in Portraits
     * gives All, Sci-Fi and never adds Portraits.
     */
    val categoriesToBuild = declaredCategories.ifEmpty {
        val dynamicCats = items.map { it.category }.filter { it.isNotBlank() }.distinct()
        dynamicCats.ifEmpty { DEFAULT_PROMPT_CATEGORIES }
    }
    /**
     * The distinct call removes a declared "All" so it appears once, always at the front.
     */
    val allCategories = (listOf("All") + categoriesToBuild).distinct()

    /**
     * Prompts fall back independently of categories. A document that declares categories but has
     * no valid prompts shows the built-in prompts under the declared categories, with promptsArePublished
     * false.
     */
    return AiPromptGallery(
        prompts = if (items.isEmpty()) OFFLINE_FALLBACK_PROMPTS else items,
        categories = allCategories,
        guide = this.toLearningGuide(),
        promptsArePublished = items.isNotEmpty()
    )
}

/*
 * Renders a searchable prompt gallery inside a Compose Scaffold. It narrows the gallery's prompts
 * by category, model and free-text query, and opens a dialog for whichever prompt the caller marks
 * as selected. Every selection, query and dialog state arrives as a parameter with a matching
 * callback, so this code only reads values and forwards events. Theme colours are resolved once
 * here and passed to the top bar, body and dialog lambdas, so all three share one palette.
 */
// Builds the prompt gallery content: filtering, colour choice, the top bar, the
// scaffold and the dialog for a selected prompt.
@Composable
private fun AiPhotoPromptsGalleryContent(
    gallery: AiPromptGallery,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
    selectedModel: String,
    onModelSelected: (String) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    flat: Boolean,
    onRefresh: () -> Unit,
    selectedPrompt: AiPhotoPromptItem?,
    onPromptSelected: (AiPhotoPromptItem) -> Unit,
    onPromptDialogDismiss: () -> Unit,
    sharedTitle: String,
    onSharedTitleChange: (String) -> Unit,
    onSharePrompt: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val prompts = gallery.prompts
    val categories = gallery.categories
    val usesPublishedPrompts = gallery.promptsArePublished
    // The filtered list is recomputed only when the prompts, category, model or query change, and
    // a prompt must pass all three tests. For example, category "Portrait", model "All" and query
    // "neon" keep a prompt whose category is "portrait" and whose title, prompt text or any style
    // tag contains "NEON" in any case.
    val filteredPrompts = remember(prompts, selectedCategory, selectedModel, searchQuery) {
        prompts.filter { prompt ->
            val categoryMatches = selectedCategory == "All" || prompt.category.equals(selectedCategory, ignoreCase = true)
            val modelMatches = selectedModel == "All" || prompt.model.equals(selectedModel, ignoreCase = true)
            // A blank query, including one of only whitespace, matches every prompt.
            val queryMatches = searchQuery.isBlank() ||
                    prompt.title.contains(searchQuery, ignoreCase = true) ||
                    prompt.prompt.contains(searchQuery, ignoreCase = true) ||
                    prompt.styleTags.any { it.contains(searchQuery, ignoreCase = true) }
            categoryMatches && modelMatches && queryMatches
        }
    }
    // "All" always comes first. Blank model names are dropped and duplicates collapsed, so models
    // ["b", "a", "b", ""] give ["All", "a", "b"].
    val models = remember(prompts) { listOf("All") + prompts.map { it.model }.filter { it.isNotBlank() }.distinct().sorted() }
    val bg = MaterialTheme.colorScheme.background
    val surface = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val surfaceVariantMedium = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    val outlineSoft = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
    // In the Tron style, cards and the top bar are transparent with a gold border at 45% alpha;
    // otherwise they use the surface colour with the soft outline.
    val isTron = WhoCallerThemeStyle.isTron()
    val goldColor = if (isTron) TronGold else MaterialTheme.colorScheme.primary
    val cardColor = if (isTron) Color.Transparent else surface
    val cardBorder = if (isTron) TronGold.copy(alpha = 0.45f) else outlineSoft
    // Zero content insets mean the scaffold adds no system-bar padding, so paddingValues reflects
    // only the top bar.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            ,
        topBar = {
            Surface(
                color = if (isTron) Color.Transparent else surface,
                shadowElevation = 1.dp,
                border = BorderStroke(1.dp, cardBorder)
            ) {
                AiPhotoPromptsTitleBar(onSharePrompt, onRefresh, onSurface, isTron, usesPublishedPrompts, onSurfaceVariant, flat)
            }
        },
        containerColor = bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        AiPhotoPromptsGalleryContent(bg, filteredPrompts, gallery, isTron, surface, outlineSoft, onPromptSelected, surfaceVariantMedium, onSurface, onSurfaceVariant, sharedTitle, feedback, context, onSharedTitleChange, cardColor, goldColor, cardBorder, searchQuery, onSearchQueryChange, categories, selectedCategory, onCategorySelected, models, selectedModel, onModelSelected, paddingValues)
    }
    // The dialog is shown only while selectedPrompt is non-null, so it stays open until the caller
    // clears the selection in onPromptDialogDismiss.
    selectedPrompt?.let { prompt ->
        val dismissDialog = remember(onPromptDialogDismiss) { { onPromptDialogDismiss() } }
        Dialog(
            onDismissRequest = dismissDialog
        ) {
            AiPhotoPromptCard(isTron, surface, outlineSoft, prompt, onSurfaceVariant, surfaceVariantMedium, onPromptDialogDismiss, onSurface, goldColor, feedback, context)
        }
    }
}

/*
 * Draws the top bar of the AI prompt gallery screen, with a back button, a title block and a
 * refresh button in one row. The title block holds the title, a LIVE/OFFLINE status chip and a
 * fixed subtitle. All state comes in as parameters, and both taps are passed straight to the
 * caller's callbacks. isActive switches the whole bar between themed neon styling and plain
 * Material styling. isLive picks the status text and colours, and isRefreshing swaps the refresh
 * icon for a spinner.
 */
/**
 * Stateless: the caller owns every flag and callback, so the bar redraws only when new values are
 * passed in. accentColor tints both buttons, the spinner and the plain title. subtitleColor is
 * used only for the subtitle line.
 */
@Composable
private fun AiPhotoPromptsTitleBar(
    onBack: () -> Unit, onRefresh: () -> Unit, accentColor: Color,
    isActive: Boolean, isLive: Boolean, subtitleColor: Color, isRefreshing: Boolean
) {
    // Pads the top by the status bar and the left and right sides by the navigation bar, so the
    // buttons are not drawn under system bars in landscape or edge-to-edge layouts.
    Column(
        Modifier.fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
        ) {
            IconButton(
                onClick = onBack
            ) { TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = accentColor) }
            // weight(1f) gives the text column all the width left after the two fixed-size
            // buttons. This keeps the refresh button pinned to the right edge however long the
            // text is.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // In active mode the title is drawn with TronNeonText in gold tones. Otherwise it
                // is plain bold text in accentColor, kept to one line with an ellipsis. Both use
                // the same fluid(17.sp) size.
                if (isActive) {
                    TronNeonText(
                        "AI Prompt Gallery",
                        Modifier.fillMaxWidth(),
                        TronGold,
                        TronGoldBright,
                        MaterialTheme.typography.titleLarge.copy(
                            fontSize = fluid(17.sp),
                            fontWeight = FontWeight.Bold
                        ),
                        11.dp
                    )
                } else {
                    Text(
                        "AI Prompt Gallery",
                        color = accentColor,
                        fontSize = fluid(17.sp),
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Spacer(Modifier.height(3.dp))
                // In active mode the chip background is a translucent surface variant, the same
                // whether live or offline. In plain mode it is the status colour at 15% alpha, so
                // the chip tint matches its dot and label.
                val chipBg = if (isActive) {
                    TronSurfaceVariant.copy(alpha = 0.55f)
                } else {
                    if (isLive) Color(0xFF10B981).copy(alpha = 0.15f) else Color(0xFFF59E0B).copy(
                        alpha = 0.15f
                    )
                }
                Surface(
                    shape = AppShape.chip,
                    color = chipBg
                ) {
                    Row(
                        Modifier.padding(horizontal = 7.dp, vertical = 2.5.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                    ) {
                        // Active mode shows a 7dp pulsing dot, gold when live and red when
                        // offline. Plain mode shows a static 6dp circle in the fixed live or
                        // offline colour.
                        if (isActive) {
                            TronPulseIndicator(
                                Modifier.size(7.dp),
                                if (isLive) TronGold else TronRed
                            )
                        } else {
                            Box(
                                Modifier.size(6.dp).clip(CircleShape)
                                    .background(if (isLive) Color(0xFF10B981) else Color(0xFFF59E0B))
                            )
                        }
                        Spacer(Modifier.width(4.dp))
                        // Only two states exist, so any value of isLive other than true shows
                        // OFFLINE.
                        val txt = if (isLive) "LIVE" else "OFFLINE"
                        Text(
                            txt,
                            color = if (isActive) {
                                if (isLive) TronGold else TronRed
                            } else {
                                if (isLive) Color(0xFF10B981) else Color(0xFFF59E0B)
                            },
                            fontSize = AppTokens.Type.micro,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                Text(
                    "Ready to copy and use",
                    color = subtitleColor,
                    fontSize = AppTokens.Type.labelMd,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            IconButton(
                onClick = onRefresh
            ) {
                // While refreshing, an 18dp spinner with a 2dp stroke takes the icon's place
                // inside the same IconButton. The onClick stays attached to onRefresh in both
                // states.
                if (isRefreshing) CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = accentColor,
                    strokeWidth = 2.dp
                )
                else TronIcon(
                    Icons.Default.Refresh,
                    "Get the newest prompts",
                    tint = accentColor
                )
            }
        }
    }
}

/*
 * Draws one AI photo prompt entry as an elevated card whose styling depends on whether it is
 * selected. All content, click handling and haptics are passed down to
 * AiPhotoPromptsGalleryContent.
 */
/**
 * containerColor and borderColor only take effect while the card is unselected. Every other
 * parameter passes through to the content unchanged.
 */
@Composable
private fun AiPhotoPromptCard(
    selected: Boolean,
    containerColor: Color,
    borderColor: Color,
    item: AiPhotoPromptItem,
    primaryColor: Color,
    secondaryColor: Color,
    onClick: () -> Unit,
    iconColor: Color,
    highlightColor: Color,
    feedback: HapticFeedback,
    context: Context
) {

    // The card shape clips the surface's background, border and shadow. The radiant plate takes
    // its own fixed 18.dp radius instead.
    val shape = AppShape.card

    // The card fills the width up to 520.dp and is inset by the system bars plus 8.dp. When
    // selected, the color is transparent so the plate shows through.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 520.dp)
            .systemBarsPadding()
            .padding(8.dp)

            // Selected cards get the radiant plate instead of a border
            .then(
                if (selected)
                    Modifier.tronRadiantPlate(radius = 18.dp)
                else
                    Modifier
            ),

        shape = shape,

        color = if (selected)
            Color.Transparent
        else
            containerColor,

        tonalElevation = 0.dp,
        shadowElevation = 16.dp,

        border = if (!selected)
            BorderStroke(1.dp, borderColor)
        else
            null
    ) {

        // This Surface has no onClick, so taps work only through this content's onClick.
        AiPhotoPromptDetails(
            item,
            selected,

            primaryColor,
            secondaryColor,

            onClick,

            iconColor,
            highlightColor,

            feedback,
            context
        )
    }
}

/*
 * Shows the full details of one AI photo prompt in a scrolling panel: a title header with a close
 * button, an optional cropped preview image, the positive prompt, an optional negative prompt, an
 * optional row of style tags and a block of action buttons. The `selected` flag switches text and
 * surface colors between the gold, red and variant theme colors and the colors the caller passes
 * in. Every action first plays a haptic and ends by calling `onClose`, so the caller's `onClose`
 * decides how the panel is dismissed. The buttons open the prompt in ChatGPT or Gemini, copy it to
 * the system clipboard (with a console notice) or share it.
 */
/**
 * Takes `feedback` and `context` as parameters because the click handlers below run outside
 * composition. `LocalContext.current` can only be read while composing, so the handlers cannot
 * fetch the context for themselves.
 */
@Composable
private fun AiPhotoPromptDetails(
    item: AiPhotoPromptItem,
    selected: Boolean,
    inactiveColor: Color,
    inactiveSurfaceColor: Color,
    onClose: () -> Unit,
    defaultTextColor: Color,
    metaColor: Color,
    feedback: HapticFeedback,
    context: Context
) {
    // `padding` comes before `verticalScroll`, so the 20dp inset stays fixed around the viewport
    // and the content scrolls inside it. A long prompt can push the buttons below the fold, but
    // they stay reachable by scrolling.
    Column(
        modifier = Modifier
            .padding(20.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // Header row with close btn
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // `weight(1f)` gives the title column all the width left after the 48dp close button.
            // Long titles therefore wrap instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                // Both branches use 17sp bold text, so selecting an item changes only the color
                // treatment, not the text size. `TronNeonText` also takes a fill-width modifier
                // and a 10dp corner.
                if (selected) {
                    TronNeonText(
                        text = item.title,
                        color = TronGold,
                        glowColor = TronGoldBright,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = fluid(17.sp),
                            fontWeight = FontWeight.Bold
                        ),
                        glowRadius = 10.dp,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    Text(
                        text = item.title,
                        fontSize = fluid(17.sp),
                        fontWeight = FontWeight.Bold,
                        color = defaultTextColor
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
                // Joins three fields with bullet separators, for example category "Portrait",
                // model "M1" and ratio "3:4" give "Portrait • M1 • 3:4". An empty field still
                // leaves its separators, such as "Portrait •  • 3:4".
                Text(
                    text = "${item.category} • ${item.model} • ${item.aspectRatio}",
                    fontSize = fluid(11.5.sp),
                    fontWeight = FontWeight.SemiBold,
                    color = metaColor
                )
            }

            // The 48dp button keeps the touch target at the common minimum size, while the icon
            // inside is drawn at the smaller `AppTokens.Icon.sm`.
            IconButton(onClick = { onClose() }, modifier = Modifier.size(48.dp)) {
                TronIcon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close",
                    modifier = Modifier.size(AppTokens.Icon.sm),
                    tint = inactiveColor
                )
            }
        }

        // `isNotBlank` treats an empty or whitespace-only URL as missing. In that case both the
        // spacer and the image are skipped, so no empty 220dp box appears.
        if (item.imageUrl.isNotBlank()) {
            Spacer(modifier = Modifier.height(12.dp))
            // This context is read during composition for Coil's request builder. It is separate
            // from the `context` parameter, which is only used inside click handlers.
            val imageContext = LocalContext.current
            val imageRequest = ImageRequest.Builder(imageContext)
                .data(item.imageUrl)
                .crossfade(true)
                .build()
            // A fixed 220dp height with `ContentScale.Crop` fills the full width and trims the
            // overflow. The panel layout stays the same whatever the source image's aspect ratio
            // is.
            AsyncImage(
                model = imageRequest,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .clip(AppShape.cut(16.dp)),
                contentScale = ContentScale.Crop
            )
        }

        Spacer(modifier = Modifier.height(14.dp))
        // The section label turns gold only when the item is selected. Otherwise it uses the
        // caller's `inactiveColor`, like the negative label below.
        Text(
            text = "Positive Prompt",
            fontSize = fluid(11.5.sp),
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            color = if (selected) TronGold else inactiveColor
        )
        // The bottom padding of 12dp separates this block from the negative-prompt section or the
        // tag row that follows.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 12.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (selected) TronSurfaceVariant.copy(alpha = 0.55f) else inactiveSurfaceColor
        ) {
            // The positive prompt is always rendered, even if it is empty, unlike the negative
            // prompt and image, which are guarded.
            Text(
                text = item.prompt,
                modifier = Modifier.padding(12.dp),
                fontSize = fluid(12.5.sp),
                lineHeight = 17.sp,
                color = if (selected) TronTextBody else defaultTextColor
            )
        }

        // The whole negative section, label and box, appears only when the text is not blank.
        if (item.negativePrompt.isNotBlank()) {
            Text(
                text = "Negative Prompt",
                fontSize = fluid(11.5.sp),
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                color = if (selected) TronRed else inactiveColor
            )
            // This box uses the same surface colors as the positive prompt but has 14dp of bottom
            // padding instead of 12dp.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 14.dp),
                shape = RoundedCornerShape(12.dp),
                color = if (selected) TronSurfaceVariant.copy(alpha = 0.55f) else inactiveSurfaceColor
            ) {
                // The negative text keeps `inactiveColor` whether or not the item is selected;
                // only its label switches to red.
                Text(
                    text = item.negativePrompt,
                    modifier = Modifier.padding(12.dp),
                    fontSize = fluid(11.5.sp),
                    lineHeight = 16.sp,
                    color = inactiveColor
                )
            }
        }

        // The tag row scrolls horizontally, so many tags stay on a single line instead of
        // wrapping. An empty list skips the row and its 16dp bottom padding.
        if (item.styleTags.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tag gets its own rounded chip in `inactiveSurfaceColor`, spaced 6dp apart
                // by the row's arrangement.
                item.styleTags.forEach { tag ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = inactiveSurfaceColor
                    ) {
                        Text(
                            text = tag,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            fontSize = AppTokens.Type.labelMd,
                            fontWeight = FontWeight.Medium,
                            color = defaultTextColor
                        )
                    }
                }
            }
        }

        // The two full-width buttons stack above a row holding two half-width outlined buttons.
        // Each button keeps a minimum height of 48dp.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Delegates to `promptPrimaryAction`, which opens the prompt in ChatGPT and then
            // closes the panel.
            Button(
                onClick = { promptPrimaryAction(feedback, context, item, onClose) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = AppShape.cut(23.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10A37F))
            ) { Text("Open in ChatGPT", color = Color.White) }

            // Delegates to `promptSecondaryAction`, which does the same with Gemini.
            Button(
                onClick = { promptSecondaryAction(feedback, context, item, onClose) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = AppShape.cut(23.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A73E8))
            ) { Text("Open in Gemini", color = Color.White) }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Steps run in order: haptic, clipboard write of the full `item.prompt` as plain
                // text labelled "AI Prompt", a notice through `TronConsoleNotifier`, and finally
                // `onClose`. The panel is dismissed only after the copy and the notice have been
                // issued.
                OutlinedButton(
                    onClick = {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("AI Prompt", item.prompt))
                        TronConsoleNotifier.notify(context, "Full prompt copied to clipboard!")
                        onClose()
                    },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    shape = AppShape.cut(22.dp)
                ) { Text("Copy") }

                // Shares the row equally with the copy button through `weight(1f)` and delegates
                // to `promptTertiaryAction`.
                OutlinedButton(
                    onClick = { promptTertiaryAction(feedback, context, item, onClose) },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    shape = AppShape.cut(22.dp)
                ) { Text("Share") }
            }
        }
    }
}

/**
 * Opens the prompt in ChatGPT, then calls `onClose`.
 */
private fun promptPrimaryAction(feedback: HapticFeedback, context: Context, item: AiPhotoPromptItem, onClose: () -> Unit) {
    onOpenInChatGptClick(feedback, context, item, onClose)
}

/**
 * Opens the prompt in Gemini, then calls `onClose`.
 */
private fun promptSecondaryAction(feedback: HapticFeedback, context: Context, item: AiPhotoPromptItem, onClose: () -> Unit) {
    onOpenInGeminiClick(feedback, context, item, onClose)
}

/**
 * Shares the prompt through the share sheet, then calls `onClose`; invoked from the second
 * outlined button.
 */
private fun promptTertiaryAction(feedback: HapticFeedback, context: Context, item: AiPhotoPromptItem, onClose: () -> Unit) {
    onSharePromptClick(feedback, context, item, onClose)
}

/*
 * Shows a gallery of AI photo prompts that LearningContentHost loads under the id "ai_prompts".
 * While nothing has been loaded it falls back to a built-in offline list, headed by an "All" entry
 * before the categories taken from that list. The screen holds all filter, search, selection and
 * refresh state and passes each value with its setter to AiPhotoPromptsGalleryContent, which
 * renders whatever gallery the host supplies. A refresh request bumps pageIndex, which the host
 * receives as resetKey.
 */

@Composable
fun AiPhotoPromptsGalleryScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // "All" matches the first entry of the fallback category list.
    var category by remember { mutableStateOf("All") }
    var tagFilter by remember { mutableStateOf("All") }
    var query by remember { mutableStateOf("") }
    var selectedPrompt by remember { mutableStateOf<AiPhotoPromptItem?>(null) }
    var selectedTitle by remember { mutableStateOf<String?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    // It is only ever incremented, so only its change matters, never its value.
    var pageIndex by remember { mutableIntStateOf(0) }

    // Back closes an open prompt first, and only leaves the screen when none is shown.
    BackHandler(enabled = true) {
        if (selectedPrompt != null) {
            selectedPrompt = null
        } else {
            onBack()
        }
    }

    LearningContentHost(
        moduleId = "ai_prompts",
        fallback = AiPromptGallery(
            OFFLINE_FALLBACK_PROMPTS,
            listOf("All") + DEFAULT_PROMPT_CATEGORIES,
            null,
            false
        ),
        transform = { it.toAiPromptGallery() },
        refreshKey = pageIndex,
        onStatus = { status: LearningContentStatus -> isRefreshing = status.isRefreshing }
    ) { gallery ->
        AiPhotoPromptsGalleryContent(
            gallery = gallery,
            selectedCategory = category,
            onCategorySelected = { category = it },
            selectedModel = tagFilter,
            onModelSelected = { tagFilter = it },
            searchQuery = query,
            onSearchQueryChange = { query = it },
            flat = isRefreshing,
            onRefresh = { pageIndex += 1 },
            selectedPrompt = selectedPrompt,
            onPromptSelected = { selectedPrompt = it },
            onPromptDialogDismiss = { selectedPrompt = null },
            sharedTitle = selectedTitle.orEmpty(),
            onSharedTitleChange = { selectedTitle = it },
            onSharePrompt = onBack,
            modifier = modifier
        )
    }
}

/*
 * Renders the searchable prompt gallery pane: a search field, a scrolling row of category chips, a
 * line with the prompt count and style filters, and below them either an empty-state panel or an
 * adaptive grid of prompt cards. The composable keeps no state of its own. Every query and
 * selection arrives as a parameter, and every change leaves through onSearchChange,
 * onCategorySelected and onStyleSelected, so the caller must filter list and pass the new values
 * back before anything on screen changes. The isTron flag switches between neon-theme colors and
 * visuals and the plain palette passed in. Prompt taps, highlighting, haptics and opening are
 * handed through to PromptCard unchanged.
 */
/**
 * The content pane that lays out the search field, category and style chips,
 * and the prompt grid or empty state.
 */
@Composable
internal fun AiPhotoPromptsGalleryContent(
    background: Color,
    list: List<AiPhotoPromptItem>,
    gallery: AiPromptGallery,
    isTron: Boolean,
    chipContainer: Color,
    chipSelected: Color,
    onPromptClick: (AiPhotoPromptItem) -> Unit,
    surfaceColor: Color,
    textColor: Color,
    hintColor: Color,
    highlightedPromptId: String,
    haptic: HapticFeedback,
    context: Context,
    onOpen: (String) -> Unit,
    fieldContainer: Color,
    accent: Color,
    border: Color,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    categories: List<String>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
    styles: List<String>,
    selectedStyle: String,
    onStyleSelected: (String) -> Unit,
    innerPadding: PaddingValues
) {
    // The background is applied after innerPadding and navigationBarsPadding, so it fills only the
    // inset area left over and not the region under the system bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .navigationBarsPadding()
            .background(background),
        contentAlignment = Alignment.TopCenter
    ) {
        // The header column is measured first, and the grid or empty state after it then gets only
        // the height that remains in this column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 840.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
                // The field is controlled: its value is searchQuery, so typed characters appear
                // only once the caller sends them back through onSearchChange.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { onSearchChange(it) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(
                        color = textColor,
                        fontSize = fluid(14.5.sp),
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp
                    ),
                    placeholder = {
                        Text(
                            text = "Search prompts, styles, keywords...",
                            color = hintColor,
                            fontSize = fluid(13.5.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    leadingIcon = {
                        TronIcon(
                            Icons.Default.Search,
                            contentDescription = "Search",
                            modifier = Modifier.size(AppTokens.Icon.md),
                            tint = accent
                        )
                    },
                    trailingIcon = {
                        if (searchQuery.isNotBlank()) {
                            // The clear button appears only when isNotBlank is true, so a query of
                            // spaces alone keeps its text but shows no button. Tapping it sends an
                            // empty string through the same callback as typing.
                            IconButton(
                                onClick = { onSearchChange("") },
                                modifier = Modifier.size(48.dp)
                            ) {
                                // The icon is drawn at the small token size, while the 48dp
                                // IconButton around it keeps a full touch target.
                                TronIcon(
                                    Icons.Default.Close,
                                    contentDescription = "Clear",
                                    modifier = Modifier.size(AppTokens.Icon.sm),
                                    tint = hintColor
                                )
                            }
                        }
                    },
                    shape = AppShape.cut(28.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = if (isTron) TronText else textColor,
                        unfocusedTextColor = if (isTron) TronTextBody else textColor,
                        focusedContainerColor = fieldContainer,
                        unfocusedContainerColor = fieldContainer,
                        cursorColor = accent,
                        focusedBorderColor = accent,
                        unfocusedBorderColor = border
                    )
                )

                Spacer(modifier = Modifier.height(8.dp))
                // Categories can be wider than the screen, so the row scrolls sideways. The scroll
                // position is remembered at this spot in the composition and survives
                // recomposition.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A chip counts as selected by plain string equality with selectedCategory. If
                    // no entry matches, no chip is highlighted. If the list holds the same name
                    // twice, both copies light up together.
                    categories.forEach { cat ->
                        val isSelected = selectedCategory == cat
                        // The clickable Box enforces a 48dp minimum height, so the whole touch
                        // target responds even though the chip Surface inside is drawn shorter.
                        Box(
                            modifier = Modifier.heightIn(min = 48.dp).clickable {
                                onCategorySelected(cat)
                            },
                            contentAlignment = Alignment.Center
                        ) {
                            Surface(
                                shape = AppShape.chip,
                                color = if (isSelected) accent else chipContainer,
                                border = BorderStroke(1.dp, if (isSelected) accent else border)
                            ) {
                                Text(
                                    text = cat,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                                    color = if (isSelected) {
                                        // A selected chip is filled with accent. Its label then
                                        // uses a fixed near-black in Tron mode, or the theme's
                                        // onPrimary otherwise, so it stays readable on that fill.
                                        if (isTron) Color(0xFF01030A) else MaterialTheme.colorScheme.onPrimary
                                    } else textColor,
                                    fontSize = AppTokens.Type.labelMd,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))
                // The count and the style filters share one line. The count sizes itself to its
                // text, and the style row takes the rest.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is the size of list as passed in, which is already filtered, so it
                    // follows the current search and selections. With fill = false the text takes
                    // only the width it needs, up to its weighted share, and cuts off with an
                    // ellipsis past that.
                    Text(
                        text = "${list.size} curated prompts",
                        modifier = Modifier.weight(1f, fill = false),
                        color = hintColor,
                        fontSize = fluid(11.5.sp),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // This nested row has weight(1f) without fill = false, so it claims the
                    // remaining width and scrolls sideways when the styles need more room.
                    Row(
                        modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Style options have no chip background. Selection shows only through the
                        // accent color and bold weight, and it is matched the same way as
                        // categories, by string equality.
                        styles.forEach { style ->
                            val selected = selectedStyle == style
                            Box(
                                modifier = Modifier.heightIn(min = 48.dp).clickable {
                                    onStyleSelected(style)
                                },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = style,
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                                    color = if (selected) accent else hintColor,
                                    fontSize = AppTokens.Type.labelSm,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
            }

            // The empty state is chosen whenever the filtered list is empty, so the learning
            // guide, which is emitted only inside the grid, is hidden as well.
            if (list.isEmpty()) {
                // The first padding argument is the horizontal inset from the layout tokens. The
                // vertical inset is a fixed 32dp.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(AppTokens.Layout.emptyStatePadding, vertical = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // In Tron mode the message sits on a full-width radiant plate with 20dp of
                    // inner padding. Otherwise the column wraps its content with no decoration.
                    Column(
                        modifier = if (isTron) Modifier.fillMaxWidth().tronRadiantPlate(radius = 16.dp).padding(20.dp) else Modifier,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Tron mode shows an animated gold pulse where the plain theme shows a
                        // large static search icon tinted with the hint color.
                        if (isTron) {
                            TronPulseIndicator(
                                modifier = Modifier.size(28.dp),
                                color = TronGold
                            )
                        } else {
                            TronIcon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.xxl), tint = hintColor)
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        if (isTron) {
                            // The neon text fills the width so that its centered alignment takes
                            // effect. The plain Text below has no width modifier and is centered
                            // by the column instead.
                            TronNeonText(
                                text = "No matching prompts found",
                                modifier = Modifier.fillMaxWidth(),
                                color = TronGold,
                                glowColor = TronGoldBright,
                                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                                glowRadius = 10.dp
                            )
                        } else {
                            Text(
                                text = "No matching prompts found",
                                color = textColor,
                                fontSize = AppTokens.Type.titleSm,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "Try searching another keyword or reset category.",
                            color = hintColor,
                            fontSize = AppTokens.Type.labelMd,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Reset fires three callbacks in order: clear the query, then category,
                        // then style. It sends the literal "All" for both filters, so the caller's
                        // categories and styles need an entry spelled exactly that for a chip or
                        // option to show as selected afterward.
                        Button(
                            onClick = {
                                onSearchChange("")
                                onCategorySelected("All")
                                onStyleSelected("All")
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                            shape = AppShape.cut(20.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isTron) TronGold else textColor,
                                contentColor = if (isTron) Color(0xFF01030A) else Color.White
                            )
                        ) {
                            Text("Reset")
                        }
                    }
                }
            } else {
                // Column count comes from GridCells.Adaptive. For example, a 400dp wide pane
                // leaves 376dp after the 12dp side padding. Then (376 + 10) / (160 + 10) ≈ 2.27
                // gives 2 columns, each about 183dp wide.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The guide is copied to a local val so the null check can smart-cast it for
                    // the item below.
                    val guide = gallery.guide
                    if (guide != null) {
                        // The guide spans maxLineSpan, so it fills a whole row above the cards
                        // whatever the column count. It has no key, so its slot is tracked by
                        // position.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            LearningGuideCard(
                                guide = guide,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                        }
                    }
                    // One card per prompt in list, in list order.
                    aiPhotoPromptItems(
                        list,
                        isTron,
                        chipContainer,
                        chipSelected,
                        onPromptClick,
                        surfaceColor,
                        textColor,
                        hintColor,
                        highlightedPromptId,
                        haptic,
                        context,
                        onPromptCopied = { onOpen(it.id) },
                    )
                }
            }
        }
    }
}

/*
 * Handles clicks and updates state for the prompt gallery. The three click handlers all run in the
 * same order: a haptic tick, then the item's prompt text goes to an external launcher, then the
 * caller's callback runs. The setters each write one value into Compose state, so any composable
 * reading that state recomposes.
 */
// Click handlers that open a prompt in ChatGPT, Gemini or a share sheet, and the state setters
// used by the gallery screen.

// Gives haptic feedback, opens the prompt in ChatGPT, then runs the follow-up action.
private fun onOpenInChatGptClick(
    haptic: HapticFeedback,
    context: Context,
    item: AiPhotoPromptItem,
    onDone: () -> Unit
) {
    OpenInChatGptAction(haptic, context, item)()
    // onDone runs only after the open call returns. If openInChatGPT throws, the callback is
    // skipped.
    onDone()
}

// Gives haptic feedback, opens the prompt in Gemini, then runs the follow-up action.
private fun onOpenInGeminiClick(
    haptic: HapticFeedback,
    context: Context,
    item: AiPhotoPromptItem,
    onDone: () -> Unit
) {
    OpenInGeminiAction(haptic, context, item)()
    onDone()
}

// Gives haptic feedback, shares the prompt, then runs the follow-up action.
private fun onSharePromptClick(
    haptic: HapticFeedback,
    context: Context,
    item: AiPhotoPromptItem,
    onDone: () -> Unit
) {
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    sharePrompt(context, item.prompt)
    // Runs only after sharePrompt returns normally, just like the other two handlers.
    onDone()
}

private fun setTextState(state: MutableState<String>, value: String) {
    // Replaces the whole string, and readers pick up the new value on their next recomposition.
    state.value = value
}

private fun setItemState(state: MutableState<AiPhotoPromptItem>, item: AiPhotoPromptItem) {
    state.value = item
}

private fun setIntState(state: MutableIntState, value: Int) {
    // Writes through intValue, the primitive accessor of MutableIntState, so the Int is stored
    // without boxing.
    state.intValue = value
}
