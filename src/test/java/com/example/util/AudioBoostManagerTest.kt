/*
 * The speaker booster: switching it on raises the in-call volume to the top and switching it off
 * puts back the volume the person had; spoken announcements lower the ringtone and give it back.
 */
package com.example.util

import android.content.Context
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioBoostManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Test
    fun boostRaisesTheCallVolumeAndGivesItBack() {
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0)
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)

        assertTrue(AudioBoostManager.toggleBoost(context))
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        assertFalse(AudioBoostManager.toggleBoost(context))
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))

        AudioBoostManager.prepareAnnouncementPath(context)
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING))
        AudioBoostManager.releaseAnnouncementPath(context)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING))
    }
}
