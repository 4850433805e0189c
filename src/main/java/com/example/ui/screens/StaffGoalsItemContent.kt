/*
 * Supplies the per-index item lambda for a lazy list of staff goal cards. Each index picks a staff
 * member and derives two values from monthly sales achieved against the target: a progress
 * fraction clamped to 0..1 and a whole percent that is not clamped. The percent chooses a status
 * color. All of these, with the shared editing state and the update callback, go to
 * StaffGoalsCardContent inside a surface card.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.model.StaffDeviceEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.GreenLight
import com.example.ui.theme.OrangeLight

@Composable
fun StaffGoalsItemContent(
    items: List<StaffDeviceEntity>,
    context: Context,
    onUpdateStaffGoals: (StaffDeviceEntity) -> Unit,
    editingStaff: MutableState<StaffDeviceEntity?>
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val staff = items[idx]
    // Share of the monthly sales target reached, clamped to 0..1
    val performanceScore = if (staff.monthlySalesTarget > 0) {
        (staff.monthlySalesAchieved / staff.monthlySalesTarget).coerceIn(0.0, 1.0).toFloat()
    } else 0f
    val percentScore = if (staff.monthlySalesTarget > 0) {
        (staff.monthlySalesAchieved / staff.monthlySalesTarget * 100.0).toInt()
    } else 0
    val statusColor = when {
        // The percent is not clamped, so 150 percent still lands here as green. A zero or negative
        // target gives 0 and the blue color.
        percentScore >= 100 -> GreenLight
        // Truncation counts here: 49.9 percent becomes 49 and stays blue, while 45 of 60 gives 75
        // and turns orange.
        percentScore >= 50 -> OrangeLight
        else -> Color(0xFF3B82F6)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShape.innerPanel,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.5.dp)
    ) {
        StaffGoalsCardContent(
            performanceScore = performanceScore,
            statusColor = statusColor,
            staff = staff,
            percentScore = percentScore,
            context = context,
            onUpdateStaffGoals = onUpdateStaffGoals,
            editingStaff = editingStaff
        )
    }
}
