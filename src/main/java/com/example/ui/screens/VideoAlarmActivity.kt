/*
 * Opens the video action alarm screen straight away, e.g. to try an alarm's motion check from the
 * alarm manager. It hands the action, the label and the length in minutes to CallAlarmActivity as
 * a VIDEO_ACTION alarm and closes itself.
 */
package com.example.ui.screens

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.example.CallAlarmActivity

class VideoAlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(
            Intent(this, CallAlarmActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("alarm_id", intent.getLongExtra("VIDEO_ALARM_ID", 0L))
                putExtra("alarm_title", intent.getStringExtra("DISPLAY_LABEL") ?: "Video Alarm")
                putExtra("alarm_type", "VIDEO_ACTION")
                putExtra("action_type", intent.getStringExtra("ACTION_NAME") ?: "PRAYING")
                putExtra("target_duration_sec", intent.getIntExtra("DURATION_MINUTES", 1) * 60)
                putExtra("failsafe_enabled", true)
            }
        )
        finish()
    }
}
