/*
 * Holds four composable lambdas, each drawing one alarm screen from fixed literal arguments with
 * empty callbacks. They share no state and need no call order, since each is a standalone value.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.CallAlarmScreen
import com.example.FamilyHealthAlarmRingingScreen
import com.example.MemeAlarmScreen
import com.example.VideoAlarmScreen

/**
 * Alarm ringing, video alarm, call alarm, and meme alarm screens.
 */
internal object ComposableSingletonsAlarmScreensPreviewKt {
  val familyHealthAlarmRingingScreen: @Composable () -> Unit = @Composable() {
    // The last callback takes one parameter and discards it, so whatever this screen reports back
    // goes nowhere.
    FamilyHealthAlarmRingingScreen(12L, "Morning Prayer", "Ravi Menon",
        "Read the morning prayer card before you start the day.", "PRAYING", { _ -> })
  }

  val callAlarmScreen: @Composable () -> Unit = @Composable() {
    CallAlarmScreen("Call Lena", "Lena Patel", "+15555550101", 12, {  }, {  }, {  }, {  })
  }

  val memeAlarmScreen: @Composable () -> Unit = @Composable() {
    MemeAlarmScreen("Wake Up Meme", "", {  }, {  })
  }

  val videoAlarmScreen: @Composable () -> Unit = @Composable() {
    VideoAlarmScreen("Morning Exercise", "JUMPING", 15, true, "", "", {  }, {  })
  }
}
