/*
 * Renders a tappable card that shows a phone number's non-blank comments one at a time, with an
 * optional star-rating filter. Comments pass through a blank-text filter and then the rating
 * filter into filteredComments. A shared currentIndex picks the entry on screen, and it is moved
 * by a timed coroutine, by horizontal swipes and by the arrow buttons. Every manual move or filter
 * change stamps lastUserInteractionTime, which restarts the timer and holds auto-advance off for
 * seven seconds. The body animates between entries and falls back to filter-miss or no-review
 * messages; a plain tap on the card calls onOpenReviews.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PhoneCommentEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronAmberBright
import com.example.ui.theme.TronBackground
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronRedWash
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.TronTextSecondary
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * All carousel state (filter, index, drag distance, interaction time) lives in remember blocks
 * here, so the caller only supplies data and the onOpenReviews callback. isWarning switches colors
 * and the no-review wording. averageRating is read only by the rating pill, when neither a filter
 * nor a rated current comment applies.
 */
@Composable
fun LiveScrollingReviewsTicker(
    comments: List<PhoneCommentEntity>,
    averageRating: Float = 0f,
    startIndex: Int = 0,
    isWarning: Boolean = false,
    onOpenReviews: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read on each composition; every color choice below branches on it first and on isWarning
    // second.
    val isTron = WhoCallerThemeStyle.isTron()
    
    // Filter out blank comments to show valid user reviews
    val validComments = remember(comments) {
        // Keyed on the list instance, so the filter reruns only when a new list arrives. Entries
        // with empty or whitespace-only text never reach the carousel, which the body below relies
        // on.
        comments.filter { it.comment.isNotBlank() }
    }

    // Rating filter state: null means All (1-5), or a selected rating 1-5
    val selectedRatingFilter = remember { mutableStateOf<Int?>(null) }
    // Epoch milliseconds of the last arrow tap, swipe or filter change. The initial 0 makes the
    // gap to now huge, so auto-advance may run from the very first tick.
    val lastUserInteractionTime = remember { mutableLongStateOf(0L) }

    // Filtered list based on the selected star rating
    val filteredComments = remember(validComments, selectedRatingFilter.value) {
        // null keeps every valid comment; any other value keeps only entries whose star bucket
        // equals it.
        if (selectedRatingFilter.value == null) {
            validComments
        } else {
            // The bucket truncates and then clamps: 4.9 becomes 4, 0.0 and negative ratings land
            // in 1, and values above 5 land in 5, so each comment falls in exactly one bucket.
            validComments.filter { it.rating.toInt().coerceIn(1, 5) == selectedRatingFilter.value }
        }
    }

    // States for automatic scrolling slideshow
    val currentIndex = remember(filteredComments) {
        mutableIntStateOf(startIndex.coerceIn(0, maxOf(filteredComments.size - 1, 0)))
    }

    // Auto-run the reviews slideshow if there's more than 1 comment (filtered)
    LaunchedEffect(filteredComments, lastUserInteractionTime.longValue) {
        // Keyed on the list and interaction time, so a swipe, arrow tap or filter change cancels this
        // loop and starts a fresh one. With zero or one entry there is nothing to rotate, and the
        // coroutine ends at once.
        if (filteredComments.size <= 1) return@LaunchedEffect

        // isActive stops the loop when a key changes or the composable leaves composition.
        while (isActive) {
            // Timing after a tap at time T: the relaunched loop wakes near T+3.5 s, sees a gap
            // under 7000 ms and skips. The next wake, near T+7 s, is the first that can advance.
            delay(3500L)
            // Only auto scroll if user hasn't touched or clicked a navigation button for at least 7 seconds
            val timeSinceManualInteraction = System.currentTimeMillis() - lastUserInteractionTime.longValue
            if (timeSinceManualInteraction >= 7000L) {
                // Wraps with modulo, so on 4 entries index 3 goes to 0.
                currentIndex.intValue = (currentIndex.intValue + 1) % filteredComments.size
            }
        }
    }

    // Interactive horizontal drag tracker
    val horizontalDrag = remember { mutableFloatStateOf(0f) }

    // Select the current comment to display
    val actualComment = if (filteredComments.isNotEmpty()) {
        // currentIndex is recreated at the clamped startIndex whenever filteredComments changes, and this clamp also
        // keeps the read in bounds; for example, index 5 on a 3-entry list reads entry 2.
        val safeIndex = currentIndex.intValue.coerceIn(0, filteredComments.size - 1)
        filteredComments[safeIndex]
    } else {
        // A null here sends AnimatedContent into one of its empty-state branches.
        null
    }

    // Card shape and colors
    val shape = AppShape.cut(14.dp)
    // The fill is a warning wash or the normal surface in the tron palette, and a translucent
    // fixed color otherwise.
    val containerColor = if (isTron) {
        if (isWarning) TronRedWash.copy(alpha = 0.18f) else TronSurface
    } else {
        if (isWarning) Color(0xFFFEF2F2).copy(alpha = 0.94f) else Color(0xFFFFFDF5).copy(alpha = 0.94f)
    }
    // The border follows the same theme-then-warning split as the fill.
    val borderColor = if (isTron) {
        if (isWarning) TronRed.copy(alpha = 0.6f) else TronGold.copy(alpha = 0.45f)
    } else {
        if (isWarning) Color(0xFFFCA5A5) else Color(0xFFFDE68A)
    }

    // A plain tap on the card, outside the arrows and the pill, calls onOpenReviews. Horizontal
    // drags go to the swipe handler, which consumes each move.
    Surface(
        modifier = modifier
            .fillMaxWidth(0.92f)
            .pointerInput(filteredComments) {
                // pointerInput restarts only when the filtered list changes. With one or zero
                // entries, no swipe detection is installed.
                if (filteredComments.size > 1) {
                    // Drag distance is summed in pixels over the whole gesture and judged only at
                    // onDragEnd, so one swipe moves by at most one entry.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            horizontalDrag.floatValue = 0f
                        },
                        onDragEnd = {
                            // Left swipe (negative delta) -> Next
                            if (horizontalDrag.floatValue < -20f) {
                                // More than 20 px to the left goes forward, wrapping from the last
                                // entry to the first.
                                currentIndex.intValue = (currentIndex.intValue + 1) % filteredComments.size
                                // Stamping the time relaunches the auto-advance effect, which then
                                // waits seven seconds before moving on its own.
                                lastUserInteractionTime.longValue = System.currentTimeMillis()
                            } 
                            // Right swipe (positive delta) -> Previous
                            else if (horizontalDrag.floatValue > 20f) {
                                // Adding size before the modulo keeps the result non-negative: on
                                // 3 entries, index 0 becomes (0 - 1 + 3) % 3 = 2. Drags within ±20
                                // px change nothing and only reset the accumulator.
                                currentIndex.intValue = (currentIndex.intValue - 1 + filteredComments.size) % filteredComments.size
                                lastUserInteractionTime.longValue = System.currentTimeMillis()
                            }
                            horizontalDrag.floatValue = 0f
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            horizontalDrag.floatValue += dragAmount
                        }
                    )
                }
            }
            .clickable { onOpenReviews() },
        shape = shape,
        color = containerColor,
        border = BorderStroke(1.dp, borderColor),
        shadowElevation = 2.dp
    ) {
        // The card stacks a header row above the animated review body.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            // Header row with the banner label, navigation arrows and rating pill
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight without fill lets this left cluster shrink, so the arrows and pill on the
                // right keep their width when space is tight.
                Row(
                    modifier = Modifier.weight(1f, fill = false),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TronIcon(
                        imageVector = Icons.Default.RateReview,
                        contentDescription = null,
                        tint = if (isTron) {
                            if (isWarning) TronRed else TronGoldBright
                        } else {
                            if (isWarning) Color(0xFFDC2626) else Color(0xFFD97706)
                        },
                        modifier = Modifier.size(13.dp)
                    )
                    Spacer(modifier = Modifier.width(5.dp))
                    // The header reflects the filter, for example "3★ REVIEWS" while only
                    // three-star entries are shown.
                    val labelText = if (selectedRatingFilter.value != null) {
                        "${selectedRatingFilter.value}★ REVIEWS"
                    } else {
                        "COMMUNITY REVIEWS"
                    }
                    // Shares the left cluster's remaining width with the position counter that
                    // follows.
                    Text(
                        text = labelText,
                        color = if (isTron) {
                            if (isWarning) TronRed else TronGold
                        } else {
                            if (isWarning) Color(0xFF991B1B) else Color(0xFF92400E)
                        },
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.6.sp,
                        modifier = Modifier.weight(1f, fill = false)
                    )

                    // The counter is hidden when nothing matches and is 1-based, for example
                    // "(2/7)" for the second of seven entries.
                    if (filteredComments.isNotEmpty()) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "(${currentIndex.intValue + 1}/${filteredComments.size})",
                            color = if (isTron) TronTextSecondary else Color(0xFFB45309),
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // The right cluster holds the navigation arrows, then the rating pill, which
                // doubles as the filter control.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Left and right navigation arrows, shown beside the star rating pill
                    if (filteredComments.size > 1) {
                        // Previous Review Button
                        Box(
                            modifier = Modifier
                                .size(AppTokens.Layout.touchMin)
                                .clickable {
                                    // Same wrap-around step as a right swipe; stamping the time
                                    // holds off auto-advance.
                                    currentIndex.intValue = (currentIndex.intValue - 1 + filteredComments.size) % filteredComments.size
                                    lastUserInteractionTime.longValue = System.currentTimeMillis()
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The drawn chip is 22 dp inside a touchMin-sized box, so the hit area
                            // is larger than what is visible.
                            Surface(
                                modifier = Modifier.size(22.dp),
                                shape = AppShape.cut(6.dp),
                                color = if (isTron) TronSurfaceVariant else Color(0xFFFEF3C7).copy(alpha = 0.7f)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    TronIcon(
                                        imageVector = Icons.Default.ChevronLeft,
                                        contentDescription = "Previous Review",
                                        tint = if (isTron) TronGold else Color(0xFFB45309),
                                        modifier = Modifier.size(15.dp)
                                    )
                                }
                            }
                        }

                        Spacer(modifier = Modifier.width(4.dp))

                        // Next Review Button
                        Box(
                            modifier = Modifier
                                .size(AppTokens.Layout.touchMin)
                                .clickable {
                                    // Forward step, identical to a left swipe and to the timer's
                                    // advance.
                                    currentIndex.intValue = (currentIndex.intValue + 1) % filteredComments.size
                                    lastUserInteractionTime.longValue = System.currentTimeMillis()
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Surface(
                                modifier = Modifier.size(22.dp),
                                shape = AppShape.cut(6.dp),
                                color = if (isTron) TronSurfaceVariant else Color(0xFFFEF3C7).copy(alpha = 0.7f)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    TronIcon(
                                        imageVector = Icons.Default.ChevronRight,
                                        contentDescription = "Next Review",
                                        tint = if (isTron) TronGold else Color(0xFFB45309),
                                        modifier = Modifier.size(15.dp)
                                    )
                                }
                            }
                        }
                        Spacer(modifier = Modifier.width(6.dp))
                    }

                    // Adaptive star rating pill next to the selector
                    val finalRatingText = when {
                        // Priority order: an active filter shows its star and match count, for
                        // example "★ 4 (3)". After that comes the current comment's own rating,
                        // then averageRating, then a fixed five-star label when none of these is
                        // positive.
                        selectedRatingFilter.value != null -> "★ ${selectedRatingFilter.value} (${filteredComments.size})"
                        // Locale.US keeps a dot as the decimal separator on any device locale, so
                        // a rating of 3.67 prints as "★ 3.7".
                        actualComment != null && actualComment.rating > 0f -> String.format(Locale.US, "★ %.1f", actualComment.rating)
                        averageRating > 0f -> String.format(Locale.US, "★ %.1f", averageRating)
                        else -> "★ 5.0"
                    }
                    
                    // While a filter is active the pill gets a solid highlight fill, so the
                    // filtered state stands out; otherwise it follows the warning split.
                    val pillContainerColor = if (isTron) {
                        if (selectedRatingFilter.value != null) TronAmberBright
                        else if (isWarning) TronRedWash.copy(alpha = 0.18f)
                        else TronSurfaceVariant
                    } else {
                        if (selectedRatingFilter.value != null) Color(0xFFF59E0B)
                        else if (isWarning) Color(0xFFFEE2E2)
                        else Color(0xFFFEF3C7)
                    }
                    
                    // Only the active-filter state draws an outline.
                    val pillBorder = if (selectedRatingFilter.value != null) {
                        BorderStroke(1.dp, if (isTron) TronGold else Color(0xFFB45309))
                    } else null

                    // Tap to filter rating quickly cycle
                    Surface(
                        modifier = Modifier.clickable {
                            // Each tap steps the filter through 5, 4, 3, 2 and 1, then back to
                            // all. The new value yields a new filteredComments, which recreates
                            // currentIndex at the clamped startIndex.
                            selectedRatingFilter.value = when (selectedRatingFilter.value) {
                                null -> 5
                                5 -> 4
                                4 -> 3
                                3 -> 2
                                2 -> 1
                                else -> null
                            }
                            // Also relaunches the timer, so the entry shown after the change
                            // stays on screen for at least seven seconds.
                            lastUserInteractionTime.longValue = System.currentTimeMillis()
                        },
                        shape = AppShape.cut(8.dp),
                        color = pillContainerColor,
                        border = pillBorder
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = finalRatingText,
                                fontSize = 11.sp,
                                color = if (isTron) {
                                    // With a filter active, the text color switches to contrast
                                    // with the filled pill.
                                    if (selectedRatingFilter.value != null) TronBackground
                                    else if (isWarning) TronRed
                                    else TronGoldBright
                                } else {
                                    if (selectedRatingFilter.value != null) Color.White
                                    else if (isWarning) Color(0xFFB91C1C) else Color(0xFFB45309)
                                },
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                }
            }

            // AnimatedContent below swaps bodies whenever actualComment changes. The incoming body
            // fades in over 300 ms while rising from half its height, and the outgoing body fades
            // out over 200 ms; a change to null animates the same way, into the empty-state texts.
            Spacer(modifier = Modifier.height(5.dp))

            // Multi-line dynamic review comment carousel
            AnimatedContent(
                targetState = actualComment,
                transitionSpec = {
                    (fadeIn(animationSpec = tween(300)) + slideInVertically(initialOffsetY = { it / 2 }))
                        .togetherWith(fadeOut(animationSpec = tween(200)))
                },
                label = "review_slide"
            ) { targetComment ->
                if (targetComment != null) {
                    // Blank names and "Unknown" in any letter case are shown as "Verified Caller".
                    val safeAuthor = if (targetComment.authorName.isNotBlank() && !targetComment.authorName.equals("Unknown", ignoreCase = true)) targetComment.authorName else "Verified Caller"
                    // Same truncate-and-clamp as the filter, except that an unrated entry (0 or
                    // less) counts as 5: 3.8 gives 3, and 0.0 gives 5.
                    val safeStars = if (targetComment.rating > 0f) targetComment.rating.toInt().coerceIn(1, 5) else 5
                    // Singular only for one, so "1 star" but "4 stars".
                    val starString = if (safeStars == 1) "1 star" else "$safeStars stars"
                    
                    val cleanedComment = targetComment.comment.trim()
                    // Text that reads like an automatic rating note is replaced by a generated
                    // sentence; a match is a comment containing "in-app rating" or "in app
                    // rating", or starting with "Rated". For example, "Rated 4" from a blank
                    // author with rating 4.0 shows as “Verified Caller rated 4 stars”. The
                    // isNotBlank test always holds here, because blank text was dropped earlier.
                    val finalText = if (cleanedComment.isNotBlank() && 
                        !cleanedComment.contains("in-app rating", ignoreCase = true) && 
                        !cleanedComment.contains("in app rating", ignoreCase = true) &&
                        !targetComment.comment.startsWith("Rated", ignoreCase = true)) {
                        "“$cleanedComment”"
                    } else {
                        "“$safeAuthor rated $starString”"
                    }
                    
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Long reviews are cut at two lines with an ellipsis, which keeps the card
                        // height bounded.
                        Text(
                            text = finalText,
                            color = if (isTron) TronTextBody else if (isWarning) Color(0xFF7F1D1D) else Color(0xFF451A03),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 16.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "— $safeAuthor",
                                color = if (isTron) TronText else if (isWarning) Color(0xFF991B1B) else Color(0xFF92400E),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The badge appears only for entries flagged isVerifiedUser.
                            if (targetComment.isVerifiedUser) {
                                Spacer(modifier = Modifier.width(3.dp))
                                TronIcon(
                                    imageVector = Icons.Default.Verified,
                                    contentDescription = "Verified",
                                    tint = if (isTron) TronCyan else Color(0xFF0284C7),
                                    modifier = Modifier.size(11.dp)
                                )
                            }
                            
                            // This flexible spacer pushes the hint to the right edge of the row.
                            Spacer(modifier = Modifier.weight(1f))
                            
                            // When browsing is possible, the hint repeats the position counter;
                            // otherwise it invites opening the reviews.
                            Text(
                                text = if (filteredComments.size > 1) "Push ◄ ► to browse (${currentIndex.intValue + 1}/${filteredComments.size})" else "Tap to rate / view all",
                                color = if (isTron) TronTextSecondary else Color(0xFFD97706),
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                } else if (selectedRatingFilter.value != null && validComments.isNotEmpty()) {
                    // Reached only when a filter is active, nothing matches, and unfiltered
                    // reviews exist. It tells the user how many entries the all view holds and how
                    // to clear the filter.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // For example, with filter 2 and 9 valid comments this reads "No 2★
                        // reviews yet. Tap star option above to view all 9 reviews."
                        Text(
                            text = "No ${selectedRatingFilter.value}★ reviews yet. Tap star option above to view all ${validComments.size} reviews.",
                            color = if (isTron) TronTextSecondary else Color(0xFF78350F),
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Normal,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = "Tap star to reset filter • Push to browse",
                            color = if (isTron) TronGold else Color(0xFFD97706),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else {
                    // Fallback when no reviews are present
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Reached when validComments is empty, whether or not a filter is set. The
                        // wording depends only on isWarning and is cut to a single line.
                        Text(
                            text = if (isWarning) "“Reported spam. Community warning active.”" else "“Community verified phone contact. Zero spam reports.”",
                            color = if (isTron) {
                                if (isWarning) TronRed else TronText
                            } else {
                                if (isWarning) Color(0xFF991B1B) else Color(0xFF78350F)
                            },
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // A tap anywhere on the card, this text included, calls onOpenReviews.
                        Text(
                            text = "Be the first to review • Tap to rate caller",
                            color = if (isTron) TronGold else Color(0xFFD97706),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
