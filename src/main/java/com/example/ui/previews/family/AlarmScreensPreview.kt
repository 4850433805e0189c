/*
 * Renders each alarm screen variant (health ringing, call, meme and video) inside PreviewTheme, so
 * each can be viewed on its own without any alarm running.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.CallAlarmScreen
import com.example.FamilyHealthAlarmRingingScreen
import com.example.MemeAlarmScreen
import com.example.VideoAlarmScreen

@Preview(showBackground = true, name = "Family health alarm ringing screen")
@Composable
fun FamilyHealthAlarmRingingScreenPreview() {
    PreviewTheme {
        // Every callback is an empty lambda, so tapping does nothing here. The other three
        // previews use the same pattern.
        FamilyHealthAlarmRingingScreen(12L, "Morning Prayer", "Ravi Menon",
            "Read the morning prayer card before you start the day.", "PRAYING", { _ -> })
    }
}

@Preview(showBackground = true, name = "Call alarm screen")
@Composable
fun CallAlarmScreenPreview() {
    PreviewTheme {
        CallAlarmScreen("Call Lena", "Lena Patel", "+15555550101", 12, {}, {}, {}, {})
    }
}

@Preview(showBackground = true, name = "Meme alarm screen")
@Composable
fun MemeAlarmScreenPreview() {
    PreviewTheme {
        MemeAlarmScreen("Wake Up Meme", "", {}, {})
    }
}

@Preview(showBackground = true, name = "Video alarm screen")
@Composable
fun VideoAlarmScreenPreview() {
    PreviewTheme {
        VideoAlarmScreen("Morning Exercise", "JUMPING", 15, true, "", "", {}, {})
    }
}
