/*
 * Renders one parental member tile by index: it marks whether the member is the effective child,
 * picks an emoji from the role or name, and wires a selection callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.model.ParentalMember
import com.example.util.FamilyCircleIdentity

private class ParentDashboardItem(
    private val items: List<ParentalMember>,
    private val effectiveChild: ParentalMember?,
    private val onSelectMember: ((ParentalMember) -> Unit)?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val child = items[idx]
        // A match needs the same person by phone and an equal name, and with no effective child no
        // tile is self.
        val isSelf = effectiveChild != null &&
            FamilyCircleIdentity.isSamePerson(effectiveChild.memberPhone, child.memberPhone) &&
            effectiveChild.memberName == child.memberName
        // A blank role falls back to the member name for the emoji.
        val displayRole = child.role.ifBlank { child.memberName }
        val emoji = getRelationshipEmoji(displayRole)
        // A null callback makes selection do nothing.
        val onSelect = remember(onSelectMember, child) { { onSelectMember?.invoke(child) } }
        FamilyWardTile(isSelf, onSelect, emoji, child.memberName, child.location?.batteryLevel)
    }
}
