/*
 * Builds a photo-prompt gallery from a loosely typed content document and hands individual prompts
 * off to ChatGPT, Gemini or the system share sheet. The parser turns the document's prompt entries
 * into AiPhotoPromptItem values and derives a category list from them. If no entry survives
 * validation, it shows the built-in OFFLINE_FALLBACK_PROMPTS instead and marks the gallery as not
 * live. The three launch helpers share the same pattern: build an intent, start it as a new task,
 * and report any failure through TronConsoleNotifier instead of throwing.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.docBoolean
import com.example.ui.components.docInt
import com.example.ui.components.docObjects
import com.example.ui.components.docText
import com.example.ui.components.docTexts
import com.example.ui.components.toLearningGuide

/**
 * One prompt card; the negativePrompt default matches the default the parser applies, so items
 * built here and items parsed from a document agree.
 */
data class AiPhotoPromptItem(
    val id: String,
    val title: String,
    val category: String,
    val imageUrl: String,
    val prompt: String,
    val negativePrompt: String = "blurry, bad quality",
    val model: String,
    val aspectRatio: String,
    val styleTags: List<String>,
    val copyCount: Int,
    val isFeatured: Boolean = false
)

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
private data class AiPromptGallery(
    val prompts: List<AiPhotoPromptItem>,
    val categories: List<String>,
    val guide: com.example.ui.components.LearningGuide,
    val isLive: Boolean
)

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
     * no valid prompts shows the built-in prompts under the declared categories, with isLive
     * false.
     */
    return AiPromptGallery(
        prompts = if (items.isEmpty()) OFFLINE_FALLBACK_PROMPTS else items,
        categories = allCategories,
        guide = this.toLearningGuide(),
        isLive = items.isNotEmpty()
    )
}
