/*
 * The app's third-party calls reach their stand-ins (ThirdPartyStandIns) through the settings the
 * rule sets: the header weather bar's source reads the forecast for the place asked, and the
 * e-mail marketing connection test and a send go through SendGrid's stand-in, and the calorie
 * lens's photo reaches the model stand-in, whose answer it reads.
 */
package com.example.standin

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.example.ui.screens.CalorieAnalysisStatus
import com.example.ui.screens.analyzeFoodWithGemini
import com.example.util.EmailApiConfig
import com.example.util.EmailMarketingService
import com.example.util.MetNorwayWeatherSource
import com.example.util.WeatherService
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.ThirdPartyStandIns

@RunWith(RobolectricTestRunner::class)
class ThirdPartyStandInTest {
    @get:Rule val stand = StandInBackendRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun weatherBarReadsTheStandInForecastForThePlaceAsked() {
        val equator = MetNorwayWeatherSource.fetch(context, 0.5, 10.0)!!
        assertTrue(equator.confirmedBySource)
        assertEquals(24, equator.answer.series.size)
        val reading = WeatherService.buildReading(equator, "Libreville", "UTC")!!
        assertEquals(equator.answer.temperatureC.roundToInt(), reading.currentTempC)
        assertTrue(reading.isLive)
        // Same hour and longitude, far north: the forecast follows the latitude asked.
        val north = MetNorwayWeatherSource.fetch(context, 70.0, 10.0)!!
        assertTrue(north.answer.temperatureC < equator.answer.temperatureC - 20)
    }

    @Test
    fun emailConnectionTestAndSendGoThroughSendGridStandIn() = runBlocking {
        val service = EmailMarketingService(context)
        service.saveConfig(EmailApiConfig(apiKey = "SG.test-key", fromEmail = "shop@example.org"))
        val (connected, message) = service.testConnection()
        assertTrue(message, connected)
        assertTrue(service.getConfig().isConnected)
        val sent = service.sendEmail("asha@example.org", "Asha", "Offer", "<p>Hi</p>", "Hi")
        assertTrue(sent.errorMessage ?: "", sent.isSuccess)
        assertEquals("asha@example.org", ThirdPartyStandIns.log(stand.backend.store).mail.single().getString("to"))
    }

    @Test
    fun calorieLensReadsTheModelStandInsAnswerForThePhoto() = runBlocking {
        val photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        val result = analyzeFoodWithGemini(context, photo, "test-key")
        assertEquals(CalorieAnalysisStatus.COULD_NOT_WORK_OUT, result.status)
        assertTrue(result.reasoning.contains("stand-in for Gemini"))
    }
}
