/*
 * Renders one caller row of a lazy list by looking up the entity at the given index and passing it
 * to SearchResultRow along with the shared display state. The click and call handlers are bound to
 * that entity, so the row gets ready-made handlers. The other handlers are forwarded with their
 * arguments unchanged. The LazyItemScope argument is not used.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.model.CallerEntity
import com.example.ui.components.TronRadianceState

/**
 * Built once for the whole list, so each item call only needs an index; pinnedPhones and
 * favoritePhones reach every row as whole sets.
 */
private class MatchingCallersItemContent(
    private val items: List<CallerEntity>,
    private val onCallerClick: (CallerEntity) -> Unit,
    private val onCallClick: (String, String) -> Unit,
    private val onRatingClick: (String, String, Float) -> Unit,
    private val onNotesClick: (String, String, String) -> Unit,
    private val onFollowUpClick: (String, String) -> Unit,
    private val onTagClick: (String, String, String) -> Unit,
    private val onFilesClick: (String, String) -> Unit,
    private val onScanDocClick: (String, String) -> Unit,
    private val onRingtoneClick: (String, String) -> Unit,
    private val onGoogleSearchClick: (String) -> Unit,
    private val pinnedPhones: Set<String>,
    private val favoritePhones: Set<String>,
    private val onTogglePin: (String) -> Unit,
    private val cardOwnsWhatsAppActions: Boolean,
    private val radiance: TronRadianceState,
    private val ringtoneVersion: Int
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * onCallerClick and onCallClick are also keyed on entity because their lambdas capture it, so
     * a slot reused for another entity gets fresh handlers.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the lazy list's item count must equal items.size;
        // with 3 items only indices 0 to 2 work.
        val entity = items[index]
        // 各回调经 remember 包装，仅在依赖变化时重建
        SearchResultRow(
            entity = entity,
            onClick = remember(onCallerClick, entity) { { onCallerClick(entity) } },
            onCallClick = remember(onCallClick, entity) { { onCallClick(entity.phone, entity.name) } },
            onRatingClick = remember(onRatingClick) { { p: String, n: String, f: Float -> onRatingClick(p, n, f) } },
            onNotesClick = remember(onNotesClick) { { p: String, n: String, notes: String -> onNotesClick(p, n, notes) } },
            onFollowUpClick = remember(onFollowUpClick) { { p: String, n: String -> onFollowUpClick(p, n) } },
            onTagClick = remember(onTagClick) { { p: String, n: String, t: String -> onTagClick(p, n, t) } },
            onFilesClick = remember(onFilesClick) { { p: String, n: String -> onFilesClick(p, n) } },
            onScanDocClick = remember(onScanDocClick) { { p: String, n: String -> onScanDocClick(p, n) } },
            onRingtoneClick = remember(onRingtoneClick) { { p: String, n: String -> onRingtoneClick(p, n) } },
            onGoogleSearchClick = remember(onGoogleSearchClick) { { query: String -> onGoogleSearchClick(query) } },
            pinnedPhones = pinnedPhones,
            favoritePhones = favoritePhones,
            onTogglePin = remember(onTogglePin) { { p: String -> onTogglePin(p) } },
            // 仅首条结果置为 true
            isFirst = index == 0,
            cardOwnsWhatsAppActions = cardOwnsWhatsAppActions,
            radiance = radiance,
            ringtoneVersion = ringtoneVersion
        )
    }
}
