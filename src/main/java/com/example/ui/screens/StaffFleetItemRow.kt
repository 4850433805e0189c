/*
 * Emits one lazy-list row per staff device, each a clickable chip with an icon, the staff name and
 * a battery percentage. A row counts as selected when its deviceId equals selectedStaffId, which
 * switches it to white content on the primary color. A click runs a StaffFleetSelectAction built
 * from the callback, the device and the shared map view reference.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonPinCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.StaffDeviceEntity
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * deviceId is the lazy-list key, so it must be unique across items because Compose rejects
 * duplicate keys.
 */
internal fun LazyListScope.StaffFleetItemRow(
    items: List<StaffDeviceEntity>,
    selectedStaffId: String?,
    onSelectStaff: (StaffDeviceEntity) -> Unit,
    mapViewRef: MutableState<MapView?>,
) = items(
    items = items,
    key = { staff: StaffDeviceEntity -> staff.deviceId }
) { staff ->
        val isSelected = staff.deviceId == selectedStaffId
        val shape = AppShape.chip
        // Selected chips use the theme primary color, and unselected ones use white at 90%
        // opacity.
        val bgColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.9f)
        // The minimum height of 48dp keeps the chip usable as a touch target. The click action is
        // remembered per callback and device, so it is rebuilt only when one of them changes.
        // mapViewRef is not part of the remember key.
        Surface(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clickable(
                    onClick = remember(onSelectStaff, staff) { StaffFleetSelectAction(onSelectStaff, staff, mapViewRef) }
                ),
            shape = shape,
            color = bgColor
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The icon has no content description. Its tint inverts with selection: white on a
                // selected chip, primary otherwise.
                TronIcon(
                    Icons.Default.PersonPinCircle,
                    null,
                    Modifier.size(AppTokens.Icon.sm),
                    if (isSelected) Color.White else MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    staff.staffName,
                    color = if (isSelected) Color.White else Color.Black,
                    fontSize = 11.5.sp.fluid(),
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(6.dp))
                // The battery level is shown as stored with a percent sign appended, so 57 becomes
                // "57%". No clamping or rounding happens here.
                Text(
                    "${staff.batteryLevel}%",
                    color = if (isSelected) Color.White.copy(alpha = 0.8f) else Color.DarkGray,
                    fontSize = AppTokens.Type.labelSm
                )
            }
        }
    }

/** Selects [staff] and glides the fleet map, when it is shown, to the device's last position. */
private class StaffFleetSelectAction(
    private val onSelectStaff: (StaffDeviceEntity) -> Unit,
    private val staff: StaffDeviceEntity,
    private val mapViewRef: MutableState<MapView?>,
) : () -> Unit {
    override fun invoke() {
        onSelectStaff(staff)
        mapViewRef.value?.controller?.animateTo(GeoPoint(staff.latitude, staff.longitude))
    }
}
