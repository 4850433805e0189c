/*
 * Draws a caller's face in two places: a small avatar and a full-screen dialog. Each shows a
 * holographic projection when the Tron style is on, and the caller's ordinary photo or initials
 * when it is off. On Tron the avatar chooses a still projection or a loop projection. Both crop a
 * square around the head with cropOf and draw the scan lines, shimmer band and rim from
 * drawHologramLight over it. Off Tron the viewer loads a plain photo through readPlainPhoto, which
 * asks resolvePhotoAddress for a Uri. That answer is cached in the shared photoAddresses map per
 * trimmed phone and photo version.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronGoldBright
import com.example.util.CallerPhotoUploadHelper
import com.example.util.HologramAvatarKind
import com.example.util.HologramLoop
import com.example.util.ProfilePhotoHelper
import com.example.util.ProfilePhotoHologramRules
import com.example.util.SafeLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

/** Share of the available height the full-screen figure may take. */
private const val FULL_SCREEN_FIGURE_HEIGHT = 0.78f

// Where the head sits in a picture, as fractions of its size.
const val HEAD_CROP_CENTRE_X = 0.5f
const val HEAD_CROP_CENTRE_Y = 0.466f
/**
 * A span of 1 asks for the largest square the picture holds; cropOf scales that square by the span
 * and clamps the side to between one pixel and the square.
 */
const val HEAD_CROP_SPAN = 1.0f

private const val HOLOGRAM_TAG = "HologramIdentitySurfaces"

/**
 * Shared by the fade under the caller's name and the backdrop of the close button, each at its own
 * alpha.
 */
private val PROJECTION_DARK = Color(0xFF01060D)

/** Photo addresses already looked up, per trimmed phone number. */
private val photoAddresses = ConcurrentHashMap<String, PhotoAddress>()

/** A caller's holographic face, or — off Tron — their ordinary stored photo. */
@Composable
fun HologramAvatar(
    phone: String,
    displayName: String,
    modifier: Modifier = Modifier,
    size: Dp = 46.dp,
    shape: Shape = CircleShape,
    bitmap: ImageBitmap? = null,
    testTag: String? = null
) {
    val tron = WhoCallerThemeStyle.isTron()
    val context = LocalContext.current
    val name = displayName.trim()
    // A blank or all-space name falls back to the bare phrase, so screen readers never hear a
    // trailing comma.
    val contentDescription = if (name.isBlank()) {
        "The caller's face"
    } else {
        "The caller's face, $name"
    }

    // Either of these may be null. The branch below picks the still projection only when there is
    // no live loop and some head picture exists.
    val liveLoop = rememberHologramLoop()
    val still = rememberHologramStill()
    val consoleHead = remember { mutableStateOf<ImageBitmap?>(null) }

    // Keyed on the style alone, so switching to Tron loads the console head once and switching
    // away clears it; a change of phone or name does not reload it.
    LaunchedEffect(tron) {
        consoleHead.value = if (tron) ConsolePictures.head(context) else null
    }

    // The kind depends only on the style and on whether a bitmap was passed in, not on the console
    // head or the loop.
    val kind = ProfilePhotoHologramRules.avatarKind(tron, bitmap != null)

    // The clip sits on the outer box, so the aura and whichever projection follows are both cut to
    // the same shape.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape),
        contentAlignment = Alignment.Center
    ) {
        if (tron) {
            HologramAura(modifier = Modifier.matchParentSize(), dark = true)
            // A remembered still is preferred over the console head loaded by the effect above.
            // Until that effect finishes, head may be null.
            val head = still ?: consoleHead.value
            when (kind) {
                // On Tron every kind takes the same route; the stored photo passed in as bitmap is
                // not drawn here.
                HologramAvatarKind.HOLOGRAM_FACE,
                HologramAvatarKind.HOLOGRAM_HEAD,
                HologramAvatarKind.PHOTO,
                HologramAvatarKind.INITIALS -> {
                    if (liveLoop == null && head != null) {
                        HologramProjection(
                            head,
                            shape,
                            contentDescription,
                            testTag,
                            HEAD_CROP_CENTRE_X,
                            HEAD_CROP_CENTRE_Y,
                            HEAD_CROP_SPAN
                        )
                    } else {
                        // Reached when a live loop exists or when no head picture has loaded yet;
                        // ConsoleHeadProjection decides whether anything can be drawn.
                        ConsoleHeadProjection(liveLoop, head, shape, contentDescription, testTag)
                    }
                }
            }
        } else {
            // Off Tron the aura is not drawn, and the bitmap is forwarded for every kind except
            // INITIALS.
            when (kind) {
                HologramAvatarKind.PHOTO -> PlainCallerFace(bitmap, name, size, contentDescription, testTag, kind)
                HologramAvatarKind.INITIALS -> PlainCallerFace(null, name, size, contentDescription, testTag, kind)
                HologramAvatarKind.HOLOGRAM_FACE,
                HologramAvatarKind.HOLOGRAM_HEAD -> PlainCallerFace(bitmap, name, size, contentDescription, testTag, kind)
            }
        }
    }
}

@Composable
private fun ConsoleHeadProjection(
    loop: HologramLoop?,
    bitmap: ImageBitmap?,
    shape: Shape,
    contentDescription: String,
    testTag: String?
) {
    // With neither a loop nor a picture there is nothing to project, but the empty box still
    // carries the description and test tag, so accessibility and tests find the avatar while
    // pictures load.
    val frameless = loop == null && bitmap == null
    if (frameless) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { this.contentDescription = contentDescription }
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
        )
    } else {
        // The head picture serves as the fallback drawn under the loop's frames, cropped with the
        // same head constants as the still projection.
        HologramLoopProjection(
            loop = loop,
            fallback = bitmap,
            shape = shape,
            contentDescription = contentDescription,
            testTag = testTag,
            centreX = HEAD_CROP_CENTRE_X,
            centreY = HEAD_CROP_CENTRE_Y,
            span = HEAD_CROP_SPAN
        )
    }
}

/** Off Tron a caller's picture is shown as it was taken, otherwise their initials. */
@Composable
private fun PlainCallerFace(
    bitmap: ImageBitmap?,
    name: String,
    size: Dp,
    contentDescription: String,
    testTag: String?,
    kind: HologramAvatarKind
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics { this.contentDescription = contentDescription }
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // A photo is cropped to fill the avatar's shape rather than fitted, so its edges may be
        // cut.
        if (kind == HologramAvatarKind.PHOTO && bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else if (kind == HologramAvatarKind.INITIALS || bitmap == null) {
            HologramInitialsCircle(displayName = name, discDiameter = size)
        }
    }
}

/** The holographic projection the avatar becomes on Tron: the still bright, scanning, flickering. */
@Composable
fun HologramProjection(
    bitmap: ImageBitmap,
    shape: Shape,
    contentDescription: String,
    testTag: String?,
    centreX: Float,
    centreY: Float,
    span: Float
) {
    // The sweep drives the band's vertical position and the pulse drives the scan-line alpha; both
    // periods match the loop projection and the full-screen viewer.
    val scanSweep = rememberTronSweepState(duration = 3200)
    val flicker = rememberTronPulseState(duration = 2400)
    // One assets holder per projection, reused across frames; prepare refreshes it for the current
    // shape, size and crop.
    val assets = remember { HologramProjectionAssets() }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier.fillMaxSize().hologramScreenBlend()
                .clip(shape)
                .semantics { this.contentDescription = contentDescription }
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                .drawWithCache {
                    // The crop and the prepared assets are rebuilt only when the cache is
                    // invalidated, for example by a size change. The sweep and pulse are read
                    // inside onDrawWithContent, so each animation frame only redraws.
                    val crop = cropOf(bitmap.width, bitmap.height, centreX, centreY, span)
                    assets.prepare(shape, size, layoutDirection, this, crop)
                    onDrawWithContent {
                        // Only the cropped square of the picture is scaled into the box. The
                        // destination is kept at least one pixel on each side even when the box
                        // measures zero.
                        drawImage(
                            image = bitmap,
                            srcOffset = IntOffset(crop.left, crop.top),
                            srcSize = IntSize(crop.width, crop.height),
                            dstSize = IntSize(
                                size.width.toInt().coerceAtLeast(1),
                                size.height.toInt().coerceAtLeast(1)
                            )
                        )
                        drawHologramLight(assets, scanSweep.value, flicker.value)
                    }
                }
        )
    }
}

/** The console loop cropped to the bust and projected as a hologram. */
@Composable
fun HologramLoopProjection(
    loop: HologramLoop?,
    fallback: ImageBitmap?,
    shape: Shape,
    contentDescription: String,
    testTag: String?,
    centreX: Float,
    centreY: Float,
    span: Float,
    animated: Boolean = true
) {
    // Recreated when loop or animated changes; it may be null, and then only the fallback crop is
    // drawn.
    val loopPainter = rememberHologramLoopPainter(loop, animated)
    val scanSweep = rememberTronSweepState(duration = 3200)
    val flicker = rememberTronPulseState(duration = 2400)
    val assets = remember { HologramProjectionAssets() }
    // Remembered on the picture and crop parameters so the crop is not recomputed every frame; it
    // stays null when there is no fallback.
    val crop = remember(fallback, centreX, centreY, span) {
        fallback?.let { cropOf(it.width, it.height, centreX, centreY, span) }
    }

    Box(
        modifier = Modifier.fillMaxSize().hologramScreenBlend()
            .clip(shape)
            .semantics { this.contentDescription = contentDescription }
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .drawBehind {
                // Drawing order matters: the fallback crop goes first, the loop frame is painted
                // over it, and the drawWithCache below adds the light on top after drawContent.
                if (fallback != null && crop != null) {
                    drawImage(
                        image = fallback,
                        srcOffset = IntOffset(crop.left, crop.top),
                        srcSize = IntSize(crop.width, crop.height),
                        dstSize = IntSize(
                            size.width.toInt().coerceAtLeast(1),
                            size.height.toInt().coerceAtLeast(1)
                        )
                    )
                }
                // The painter draws straight onto the platform canvas at the box's pixel size;
                // unlike the fallback, nothing is cropped here.
                loopPainter?.paintInto(
                    nativeCanvas = drawContext.canvas.nativeCanvas,
                    targetWidth = size.width.toInt(),
                    targetHeight = size.height.toInt()
                )
            }
            .drawWithCache {
                // The same crop used for the fallback is handed to prepare, so the light lines up
                // with the picture beneath.
                assets.prepare(shape, size, layoutDirection, this, crop)
                onDrawWithContent {
                    drawContent()
                    drawHologramLight(assets, scanSweep.value, flicker.value)
                }
            }
    )
}

/** The scan, the shimmer and a thin cyan rim. */
private fun DrawScope.drawHologramLight(
    assets: HologramProjectionAssets,
    scanFraction: Float,
    pulse: Float
) {
    // The rim is optional: prepare may leave it null, and then only the scan lines and the band
    // are drawn.
    assets.rim?.let { rim ->
        drawPath(path = rim, color = TronCyan.copy(alpha = 0.30f), style = assets.rimStroke)
    }

    // The scan lines stay faint; their alpha rises with the pulse, reaching 0.14 when the pulse is
    // 1.
    drawPath(
        path = assets.scanLines,
        color = TronCyan.copy(alpha = 0.09f + (0.05f * pulse)),
        style = assets.scanStroke
    )

    // The band travels its own height past both edges so it enters and leaves fully. With a height
    // of 100 and a band of 20, the travel is 120: fraction 0 gives top -20, just above the box,
    // and fraction 1 gives top 100, just below it.
    val bandTravel = size.height + assets.bandHeight
    val bandTop = (scanFraction * bandTravel) - assets.bandHeight
    translate(top = bandTop) {
        drawRect(
            brush = assets.bandBrush,
            topLeft = Offset.Zero,
            size = Size(size.width, assets.bandHeight)
        )
    }
}

/** A square crop of the picture around the given centre, kept inside the picture. */
private fun cropOf(
    sourceWidth: Int,
    sourceHeight: Int,
    centreX: Float,
    centreY: Float,
    span: Float
): PictureCrop {
    // Zero or negative sizes are lifted to one pixel, so the square side and the clamp ranges
    // below stay valid.
    val safeWidth = sourceWidth.coerceAtLeast(1)
    val safeHeight = sourceHeight.coerceAtLeast(1)
    val maxSquare = minOf(safeWidth, safeHeight)
    val side = (maxSquare * span).toInt().coerceIn(1, maxSquare)
    // For a 400×600 picture at centre 0.5, 0.466 and span 1, the side is 400. Left is 200 − 200 =
    // 0, and top is 279 − 200 = 79, within 0..200, giving the crop (0, 79, 400, 400).
    val left = ((safeWidth * centreX).toInt() - (side / 2)).coerceIn(0, (safeWidth - side).coerceAtLeast(0))
    val top = ((safeHeight * centreY).toInt() - (side / 2)).coerceIn(0, (safeHeight - side).coerceAtLeast(0))
    return PictureCrop(left, top, side, side)
}

/** The path this shape would clip to, or null if its outline cannot be made. */
private fun Shape.asOutlinePath(size: Size, layoutDirection: LayoutDirection, density: Density): Path? {
    // Any exception from createOutline becomes a null result instead of reaching the draw pass.
    val outline = runCatching { createOutline(size, layoutDirection, density) }.getOrNull() ?: return null
    // Rectangles and rounded rectangles are turned into fresh paths, while a generic outline's own
    // path object is returned as it is.
    return when (outline) {
        is Outline.Rectangle -> Path().apply { addRect(outline.rect) }

        is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }

        is Outline.Generic -> outline.path
    }
}

// --- The caller fills the screen --------------------------------------------

/**
 * The caller filling the screen as a transparent projection.
 *
 * Off Tron the caller's stored photo is shown instead, when there is one.
 */
@Composable
fun HologramFullScreenViewer(
    phone: String,
    displayName: String,
    onDismiss: () -> Unit
) {
    // Tron is read again here, so the dialog follows the current style independently of the avatar
    // that opened it.
    val tron = WhoCallerThemeStyle.isTron()
    val context = LocalContext.current
    // Remembered once; reading longValue in the keys below makes a photo update reset the bitmap
    // and rerun the loading effect.
    val photoVersion = remember { ProfilePhotoHelper.photoUpdateVersion }
    val plainBitmap = remember(phone, photoVersion.longValue) {
        mutableStateOf<ImageBitmap?>(null)
    }

    // Reruns on a new phone, a new photo version or a style change. On Tron the plain photo is
    // cleared and never read.
    LaunchedEffect(phone, photoVersion.longValue, tron) {
        if (tron) {
            plainBitmap.value = null
            return@LaunchedEffect
        }
        plainBitmap.value = readPlainPhoto(context, phone, photoVersion.longValue)
    }

    // The kind is recomputed as the loaded bitmap arrives, so the dialog can switch from the
    // console head to the photo once loading ends.
    val kind = ProfilePhotoHologramRules.fullScreenKind(tron, plainBitmap.value != null)
    val scanSweep = rememberTronSweepState(duration = 3200)
    val flicker = rememberTronPulseState(duration = 2400)

    // Turning off the platform default width lets the dialog span the whole screen; back and
    // outside taps both dismiss it through onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars),
            contentAlignment = Alignment.TopStart
        ) {
            // The aura fills the whole padded box behind the figure and the name bar.
            HologramAura(
                modifier = Modifier.matchParentSize(),
                dark = true
            )

            // The figure area takes all the height left after the name bar, so a longer name
            // shrinks the figure rather than the text.
            Column(modifier = Modifier.fillMaxSize()) {
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // The figure is a square limited by width and by 78% of the height. In a
                    // 360×600 dp area, 600 × 0.78 = 468, so the side is 360 dp.
                    val figure = min(maxWidth, maxHeight * FULL_SCREEN_FIGURE_HEIGHT)
                    when (kind) {
                        // All three non-photo kinds show the console head, seeded from the phone
                        // and name, on a blended square.
                        HologramAvatarKind.HOLOGRAM_FACE,
                        HologramAvatarKind.HOLOGRAM_HEAD,
                        HologramAvatarKind.INITIALS -> {
                            Box(
                                modifier = Modifier.size(figure).hologramScreenBlend(),
                                contentAlignment = Alignment.Center
                            ) {
                                HologramConsoleHead(
                                    live = true,
                                    seed = hologramCallerSeed(phone, displayName),
                                    sweep = scanSweep,
                                    pulse = flicker
                                )
                            }
                        }

                        HologramAvatarKind.PHOTO -> {
                            // Read once into a local so the null check and the smart cast apply to
                            // the same value.
                            val bitmap = plainBitmap.value
                            if (bitmap != null) {
                                // The photo is fitted inside the whole area at its own aspect
                                // ratio rather than inside the square figure.
                                val room = pictureRoom(bitmap.width, bitmap.height, maxWidth, maxHeight)
                                Image(
                                    bitmap = bitmap,
                                    contentDescription = null,
                                    modifier = Modifier.size(room.width, room.height),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }
                }

                // The gradient stays clear over its first two thirds and darkens only toward the
                // bottom, behind the name and number.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            brush = Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.Transparent,
                                    PROJECTION_DARK.copy(alpha = 0.82f)
                                )
                            )
                        )
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = displayName.trim(),
                        color = if (tron) TronGoldBright else Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center
                    )
                    // The number line and its spacer are left out entirely for a blank phone.
                    if (phone.isNotBlank()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = phone,
                            color = TronCyan,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // Declared last in the box so it draws above the aura and the figure, pinned to the
            // top end corner.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(48.dp)
                    .background(PROJECTION_DARK.copy(alpha = 0.55f), CircleShape)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close"
                )
            }
        }
    }
}

/** A picture drawn at its own shape, never stretched out to the screen's. */
private fun pictureRoom(
    pictureWidth: Int,
    pictureHeight: Int,
    roomWidth: Dp,
    roomHeight: Dp
): DpSize {
    // A picture with no size gets the whole room unchanged.
    if (pictureWidth <= 0 || pictureHeight <= 0) return DpSize(roomWidth, roomHeight)
    val aspect = pictureWidth.toFloat() / pictureHeight.toFloat()
    // Landscape pictures are limited by width first. An 800×600 picture in a 360×640 dp room has
    // aspect 1.33, width min(360, 853) = 360 and height 270. A 600×800 picture has aspect 0.75,
    // height min(640, 480) = 480 and width 360.
    return if (aspect >= 1f) {
        val width = minOf(roomWidth, roomHeight * aspect)
        DpSize(width, width / aspect)
    } else {
        val height = minOf(roomHeight, roomWidth / aspect)
        DpSize(height * aspect, height)
    }
}

/** The caller's ordinary stored photo, off Tron's. */
private suspend fun readPlainPhoto(
    context: Context,
    phone: String,
    version: Long
): ImageBitmap? {
    // Without an address there is nothing to open, and the caller sees null just as for a failed
    // read.
    val address = resolvePhotoAddress(context, phone, version) ?: return null
    // The stream is opened on the application context and decoded off the main thread; use closes
    // it even when decoding throws.
    return withContext(Dispatchers.IO) {
        runCatching {
            context.applicationContext.contentResolver.openInputStream(address)?.use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }.getOrElse { error ->
            SafeLog.w(HOLOGRAM_TAG, "The picture of this caller could not be read", error)
            null
        }
    }
}

/**
 * Where this caller's photograph lives, if we hold one.
 *
 * One answer is kept per phone and per photo version, so the same lookup is
 * not done twice.
 */
private suspend fun resolvePhotoAddress(
    context: Context,
    phone: String,
    version: Long
): Uri? {
    // Surrounding spaces are dropped so " 123" and "123" share one cache entry; a blank phone is
    // never looked up.
    val key = phone.trim()
    if (key.isBlank()) return null

    // A hit counts only for the current photo version; an entry for an older version is ignored
    // and replaced below.
    photoAddresses[key]?.takeIf { it.version == version }?.let { return it.address }

    val address = withContext(Dispatchers.IO) { findPhotoAddress(context, key) }
    // A miss is cached too, as a null address, so a caller with no photo is not searched for again
    // until the version changes.
    photoAddresses[key] = PhotoAddress(version, address)
    return address
}

private fun findPhotoAddress(context: Context, phone: String): Uri? {
    val applicationContext = context.applicationContext

    // Sources are tried in a fixed order: the app's own uploaded photo, then a stored contact
    // photo file, then the phone book. The returns inside these inline runCatching blocks leave
    // the whole function, and empty files are skipped.
    runCatching {
        val ownPhoto = CallerPhotoUploadHelper.photoPathFor(applicationContext, phone)
        if (ownPhoto.exists() && ownPhoto.length() > 0L) {
            return Uri.fromFile(ownPhoto)
        }
    }.onFailure { error ->
        SafeLog.w(HOLOGRAM_TAG, "The picture of this caller could not be looked for", error)
    }

    runCatching {
        ProfilePhotoHelper.getExistingContactPhotoFile(applicationContext, phone)
            ?.let { photo ->
                if (photo.exists() && photo.length() > 0L) return Uri.fromFile(photo)
            }
    }.onFailure { error ->
        SafeLog.w(HOLOGRAM_TAG, "The picture of this caller could not be looked for", error)
    }

    // Only reached when neither file source produced a non-empty file.
    return phoneBookPicture(applicationContext, phone)
}

/** The phone book's picture for this number, if it has one. */
private fun phoneBookPicture(context: Context, phone: String): Uri? {
    return runCatching {
        // The number is URI-encoded before being appended, so characters such as + or # survive
        // the filter lookup.
        val lookup = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phone)
        )
        val columns = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_URI)
        context.contentResolver.query(lookup, columns, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Index 1 is PHOTO_URI because of the order of the columns array above; reordering
            // that array would change which column is read.
            val raw = cursor.getString(1)
            // A contact with no photo yields null here rather than an empty Uri.
            if (raw.isNullOrBlank()) return null
            Uri.parse(raw)
        }
    }.onFailure { error ->
        SafeLog.w(HOLOGRAM_TAG, "The phone book's picture of this caller could not be read", error)
    }.getOrNull()
}


/*
 * Precomputed hologram overlay geometry and paints: a caller runs prepare with the current shape,
 * size, layout direction, density and crop, then reads the public properties while drawing. The
 * geometry is rebuilt only when a layout input differs from the last rebuild.
 */
/**
 * Reusable drawing assets, built once per (shape, size, layoutDirection, density)
 * and reused by every draw. The geometry, Brush and Stroke objects are only
 * re-created when the layout inputs change.
 */
internal class HologramProjectionAssets {
    /**
     * Replaced on every prepare call, even when the geometry is kept.
     */
    var crop: PictureCrop? = null
        private set

    // Scan-line geometry, reset and refilled in place whenever the layout
    // inputs change.
    val scanLines = Path()

    var scanStroke = Stroke()
        private set

    var bandHeight = 0f
        private set

    var bandBrush: Brush = SolidColor(Color.Transparent)
        private set

    var rim: Path? = null
        private set

    var rimStroke = Stroke()
        private set

    // Layout inputs of the last rebuild. See [prepare].
    private var preparedDensity = -1f
    /**
     * The -1 and null starting values never match a real size, density or shape, so the first
     * prepare always rebuilds.
     */
    private var preparedHeight = -1f
    private var preparedWidth = -1f
    private var preparedLayoutDirection: LayoutDirection? = null
    private var preparedShape: Shape? = null

    /**
     * Record the current crop and rebuild the layout-dependent geometry and paints
     * when the size, density, shape or layout direction changed since the last call.
     */
    fun prepare(
        shape: Shape,
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
        crop: PictureCrop?
    ) {
        this.crop = crop
        // Floats compare exactly, and shape is compared with equals, so a shape without value
        // equality forces a rebuild whenever a new instance is passed.
        if (
            size.width == preparedWidth &&
            size.height == preparedHeight &&
            density.density == preparedDensity &&
            shape == preparedShape &&
            layoutDirection == preparedLayoutDirection
        ) return
        preparedWidth = size.width
        preparedHeight = size.height
        preparedDensity = density.density
        preparedShape = shape
        preparedLayoutDirection = layoutDirection
        val d = density.density
        scanLines.reset()
        val spacing = with(density) { 3.dp.toPx() }
        // Lines start one spacing below the top and stop before the bottom edge: with a spacing of
        // 6px and a height of 20px they fall at y 6, 12 and 18.
        var y = spacing
        while (y < size.height) {
            scanLines.moveTo(0f, y)
            scanLines.lineTo(size.width, y)
            y += spacing
        }
        bandHeight = size.height * 0.22f
        // The gradient runs from y 0 to bandHeight, with transparent ends and its 0.26 alpha peak
        // in the middle.
        bandBrush = Brush.verticalGradient(
            listOf(
                Color.Transparent,
                TronCyan.copy(alpha = 0.05f),
                TronCyan.copy(alpha = 0.26f),
                TronCyan.copy(alpha = 0.05f),
                Color.Transparent
            ),
            startY = 0f, endY = bandHeight
        )
        rimStroke = Stroke(2.5f * d, cap = StrokeCap.Round, join = StrokeJoin.Round)
        scanStroke = Stroke(1f * d)
        rim = shape.asOutlinePath(size, layoutDirection, density)
    }
}
