/*
 * Opens the meme alarm screen straight away for a saved alarm, e.g. from its card in the alarm
 * manager. It reads the alarm's reel from the database and hands it to CallAlarmActivity as a
 * MEME_VIDEO alarm, titled with the alarm's time, then closes itself.
 */
package com.example.ui.screens

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.CallAlarmActivity
import com.example.data.db.WhoCallerDatabase
import com.example.util.SafeLog
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemeAlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val alarmId = intent.getLongExtra("ALARM_ID", 0L)
        val time = String.format(Locale.getDefault(), "%02d:%02d", intent.getIntExtra("HOUR", 0), intent.getIntExtra("MINUTE", 0))
        lifecycleScope.launch {
            val alarm = withContext(Dispatchers.IO) {
                try {
                    WhoCallerDatabase.getDatabase(applicationContext).callAlarmDao().getAlarmById(alarmId)
                } catch (e: Exception) {
                    SafeLog.w("MemeAlarmActivity", "The alarm could not be read", e)
                    null
                }
            }
            startActivity(
                Intent(this@MemeAlarmActivity, CallAlarmActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("alarm_id", alarmId)
                    putExtra("alarm_title", alarm?.title ?: "Meme Alarm $time")
                    putExtra("alarm_type", "MEME_VIDEO")
                    putExtra("reference_video_path", alarm?.referenceVideoPath.orEmpty())
                }
            )
            finish()
        }
    }
}
