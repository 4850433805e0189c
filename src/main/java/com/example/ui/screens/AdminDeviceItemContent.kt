/*
 * Renders one lazy-list row. It reads the element at the given index, treats it as a
 * StaffDeviceEntity and shows it in a full-width AdminConsoleCard. The card uses the inner panel
 * shape, a surface-colored container and a one-dp outlineVariant border, and
 * AdminDeviceCardContent supplies its body.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.model.StaffDeviceEntity
import com.example.ui.theme.AppShape

import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

class AdminDeviceItemContent(
    private val items: List<Any?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // If the element is null or any other type, this cast throws and the row fails to render.
        val d = items[index] as StaffDeviceEntity
        AdminConsoleCard(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.innerPanel,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            content = AdminDeviceCardContent(d),
        )
    }
}
