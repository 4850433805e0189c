/*
 * Draws one filter chip per member name and keeps the choice in two shared states. Tapping an
 * unselected chip stores its name and the phoneKey of the first member with that name. Tapping the
 * selected chip clears both. The shape, the colours and an extra plate modifier all depend on
 * WhoCallerThemeStyle.isTron().
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronCutShape
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronRed

// ──────────────────────────────────────────────────────────────────────────────────
// Single family member filter chip
// ──────────────────────────────────────────────────────────────────────────────────
private class MemberChipItemContent(
    private val items: List<String>,
    private val selectedMemberNameState: MutableState<String?>,
    private val selectedMemberPhoneState: MutableState<String?>,
    private val members: List<MemberSummary>
) {
    /**
     * index must lie within items. Both states are read and written here, so every chip built from
     * the same states sees one shared selection.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val memberName = items[index]
        // Selection is matched by name text. Two members with equal names would both show as
        // selected, and a null state means no chip is selected.
        val isSelected = selectedMemberNameState.value == memberName
        // Tron uses an 8dp cut shape, matching the 8dp cornerRadius given to tronRadiantPlate
        // below. Other styles use 10dp rounded corners.
        val chipShape: Shape = when {
            WhoCallerThemeStyle.isTron() -> TronCutShape(8.dp, null)
            else -> RoundedCornerShape(10.dp)
        }
        // In Tron mode the containers are transparent, so the plate modifier's filterChipContainer
        // background shows through. Both label slots get filterChipContent(isSelected), which
        // already picks the selected or unselected colour.
        val colors = FilterChipDefaults.filterChipColors(
            containerColor = if (WhoCallerThemeStyle.isTron()) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant,
            labelColor = if (WhoCallerThemeStyle.isTron()) WhoCallerThemeStyle.filterChipContent(isSelected) else MaterialTheme.colorScheme.onSurfaceVariant,
            selectedContainerColor = if (WhoCallerThemeStyle.isTron()) Color.Transparent else MaterialTheme.colorScheme.secondaryContainer,
            selectedLabelColor = if (WhoCallerThemeStyle.isTron()) WhoCallerThemeStyle.filterChipContent(isSelected) else MaterialTheme.colorScheme.onSecondaryContainer
        )
        // Trace for chip "Ann": if "Ann" is selected, both states become null. Otherwise the name
        // becomes "Ann" and the phone becomes the phoneKey of the first member named "Ann". If no
        // member has that name, the phone is null.
        FilterChip(
            selected = isSelected,
            onClick = {
                selectedMemberNameState.value = if (isSelected) null else memberName
                selectedMemberPhoneState.value = if (isSelected) null
                    else members.firstOrNull { m -> m.name == memberName }?.phoneKey
            },
            label = { Text(memberName) },
            shape = chipShape,
            colors = colors,
            border = WhoCallerThemeStyle.filterChipBorder(isSelected),
            modifier = Modifier
                .then(
                    if (WhoCallerThemeStyle.isTron()) {
                        // Tron only: gold shimmer border, a transparent-to-red gradient and no
                        // grid. Other styles append the empty Modifier, which changes nothing.
                        Modifier.tronRadiantPlate(
                            cornerRadius = 8.dp,
                            backgroundColor = WhoCallerThemeStyle.filterChipContainer(isSelected),
                            borderShimmerColor = TronGold,
                            startColor = androidx.compose.ui.graphics.Color.Transparent,
                            endColor = TronRed,
                            showGridOverlay = false,
                        )
                    } else Modifier
                )
        )
    }
}
