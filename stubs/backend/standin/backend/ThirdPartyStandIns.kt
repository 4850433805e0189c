/*
 * Backend stand-in, third-party services: plain replacements, on this machine, for the outside
 * servers the app calls by a URL setting and that can't be had here. Each answers in the form its
 * caller in src/main/java parses, and says that it is a stand-in:
 * - MET Norway's compact location forecast (MetNorwayWeatherSource, the header weather bar): a
 *   forecast computed from the lat/lon asked, a plain climate curve (warm at the equator, cold at
 *   the poles, warmest at 15:00 solar time, clear sky), not a real forecast;
 * - SendGrid, Mailgun and a custom mail endpoint (EmailMarketingService): the connection test
 *   succeeds for a key and is refused (401) without one; a send is checked, counted and not mailed;
 * - OpenStreetMap tiles (run tracker, radar map): one plain PNG tile of a single colour;
 * - the n8n webhooks (PhotoUploadWorker's upload, HeartSyncEngine's onboarding): accepted and
 *   counted; the onboarding answers with a token, from which the app builds its own link;
 * - Gemini's generateContent (the calorie lens): a plain answer that no model read the photo;
 * - WhatsApp's Cloud API (Graph API; WhatsAppCloudApi.kt): the phone number record answers any
 *   access token and is refused (401) without one; a text message is checked, counted and not sent.
 * [BackendHandle.thirdPartySettings] gives the system properties that point the app here.
 */
package standin.backend

import com.sun.net.httpserver.Headers
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.WeakHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/** What the third-party stand-ins of one server received. */
class ThirdPartyLog {
    /** Each mail accepted for sending: provider, to, from, subject. */
    val mail = mutableListOf<JSONObject>()
    /** The size in bytes of each photo upload. */
    val photoUploads = mutableListOf<Long>()
    /** Each onboarding request, with the token it was given. */
    val onboardings = mutableListOf<JSONObject>()
    /** Each WhatsApp text message accepted: to, body. */
    val whatsApp = mutableListOf<JSONObject>()
}

object ThirdPartyStandIns {
    private const val FORECAST_PATH = "/weatherapi/locationforecast/2.0/compact"

    /** The path a custom mail endpoint (EmailApiProvider.CUSTOM_SMTP_API) may be pointed at. */
    const val CUSTOM_MAIL_PATH = "/email-api/send"

    private val logs = WeakHashMap<Store, ThirdPartyLog>()

    fun log(store: Store): ThirdPartyLog = synchronized(logs) { logs.getOrPut(store) { ThirdPartyLog() } }

    /** The app's settings (system properties) that send each third-party call to the server at [base]. */
    fun settings(base: String): Map<String, String> = mapOf(
        "whocaller.metNorwayForecastUrl" to "$base$FORECAST_PATH",
        "whocaller.sendgridApiUrl" to "$base/sendgrid",
        "whocaller.mailgunApiUrl" to "$base/mailgun",
        "whocaller.osmTileUrl" to "$base/osm/",
        "whocaller.n8nPhotoUploadWebhook" to "$base/n8n/photo-upload",
        "whocaller.n8nOnboardingWebhook" to "$base/n8n/onboarding",
        "whocaller.geminiApiUrl" to "$base/gemini/v1beta/models",
        "whocaller.whatsappGraphApiUrl" to "$base/whatsapp",
    )

    /** The reply for a third-party path, or null when [call] is for the app's own backend. */
    fun route(call: Call, headers: Headers): Reply? {
        val path = call.path
        return when {
            path == FORECAST_PATH -> forecast(call)
            path == "/sendgrid/v3/user/profile" -> call.bearer?.let { Reply(200, json("username" to "sendgrid-stand-in").toString()) }
                ?: refuse(401, "SendGrid stand-in: an API key is required.")
            path == "/sendgrid/v3/mail/send" -> sendGrid(call)
            path.startsWith("/mailgun/v3/") && path.endsWith("/messages") -> mailgun(call, headers)
            path == CUSTOM_MAIL_PATH -> customMail(call)
            path.startsWith("/osm/") -> tile(path)
            path == "/n8n/photo-upload" -> photoUpload(call, headers)
            path == "/n8n/onboarding" -> onboarding(call)
            path.startsWith("/gemini/") && path.endsWith(":generateContent") -> gemini(call, headers)
            path.startsWith("/whatsapp/") -> whatsApp(call)
            else -> null
        }
    }

    private fun refuse(status: Int, message: String): Reply = Reply(status, json("error" to message).toString())

    /** Graph API: GET /{version}/{phone number id}, POST /{version}/{phone number id}/messages. */
    private fun whatsApp(call: Call): Reply {
        val parts = call.path.removePrefix("/whatsapp/").split('/')
        if (call.bearer == null) return Reply(401, json("error" to json("message" to "WhatsApp stand-in: an access token is required.")).toString())
        if (call.method == "GET" && parts.size == 2) {
            return Reply(200, json("id" to parts[1], "display_phone_number" to "+1 555 0100", "verified_name" to "WhatsApp stand-in").toString())
        }
        val to = call.text("to")
        val body = call.body.optJSONObject("text")?.optString("body").orEmpty()
        if (parts.size != 3 || parts[2] != "messages" || to.none(Char::isDigit) || body.isBlank()) {
            return Reply(400, json("error" to json("message" to "WhatsApp stand-in: a recipient and a text body are required.")).toString())
        }
        val id = newId("wamid.", 16)
        log(call.store).whatsApp += json("to" to to, "body" to body)
        return Reply(200, json("messaging_product" to "whatsapp", "contacts" to jsonArray(listOf(json("wa_id" to to))),
            "messages" to jsonArray(listOf(json("id" to id)))).toString())
    }

    /** 24 hourly readings from the current hour, in MET's compact shape, computed from lat/lon. */
    private fun forecast(call: Call): Reply {
        val lat = call.query["lat"]?.toDoubleOrNull()
        val lon = call.query["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return refuse(400, "Forecast stand-in: lat and lon are required.")
        }
        val mean = 27.0 - 0.4 * abs(lat)
        val start = Instant.now().truncatedTo(ChronoUnit.HOURS)
        val series = JSONArray()
        for (i in 0L until 24L) {
            val time = start.plus(i, ChronoUnit.HOURS)
            val solarHour = ((time.epochSecond / 3600.0 + lon / 15.0) % 24.0 + 24.0) % 24.0
            val temperature = mean + 5.0 * cos(2 * PI * (solarHour - 15.0) / 24.0)
            val symbol = if (solarHour >= 6.0 && solarHour < 18.0) "clearsky_day" else "clearsky_night"
            series.put(json("time" to time.toString(), "data" to json(
                "instant" to json("details" to json("air_temperature" to (temperature * 10).roundToLong() / 10.0)),
                "next_1_hours" to json("summary" to json("symbol_code" to symbol)),
            )))
        }
        val meta = json("updated_at" to start.toString(), "units" to json("air_temperature" to "celsius"),
            "note" to "Forecast stand-in: a climate curve computed from latitude and solar hour, not a real forecast.")
        return Reply(200, json(
            "type" to "Feature",
            "geometry" to json("type" to "Point", "coordinates" to jsonArray(listOf(lon, lat))),
            "properties" to json("meta" to meta, "timeseries" to series),
        ).toString())
    }

    private fun sendGrid(call: Call): Reply {
        if (call.bearer == null) return refuse(401, "SendGrid stand-in: an API key is required.")
        val to = call.body.optJSONArray("personalizations")?.optJSONObject(0)?.optJSONArray("to")?.optJSONObject(0)?.optString("email").orEmpty()
        val from = call.body.optJSONObject("from")?.optString("email").orEmpty()
        val subject = call.text("subject")
        if ('@' !in to || '@' !in from || subject.isEmpty() || (call.body.optJSONArray("content")?.length() ?: 0) == 0) {
            return refuse(400, "SendGrid stand-in: a recipient, a sender, a subject and content are required.")
        }
        log(call.store).mail += json("provider" to "sendgrid", "to" to to, "from" to from, "subject" to subject)
        return Reply(202, ByteArray(0), "text/plain")
    }

    /** Mailgun signs in with HTTP Basic, user "api" and the key as the password. */
    private fun mailgun(call: Call, headers: Headers): Reply {
        val credential = headers.getFirst("Authorization")?.takeIf { it.startsWith("Basic ", ignoreCase = true) }
            ?.let { runCatching { String(Base64.getDecoder().decode(it.substring(6).trim())) }.getOrNull() }.orEmpty()
        if (credential.substringBefore(':') != "api" || credential.substringAfter(':', "").isBlank()) {
            return refuse(401, "Mailgun stand-in: an API key is required.")
        }
        val domain = call.path.removePrefix("/mailgun/v3/").removeSuffix("/messages")
        if (call.method == "GET") return Reply(200, json("domain" to domain, "message" to "Mailgun stand-in: key accepted.").toString())
        val to = call.text("to")
        val subject = call.text("subject")
        if ('@' !in to || '@' !in call.text("from") || subject.isEmpty() || call.text("text", "html").isEmpty()) {
            return refuse(400, "Mailgun stand-in: from, to, subject and text are required.")
        }
        val sent = log(call.store).mail
        sent += json("provider" to "mailgun", "to" to to, "from" to call.text("from"), "subject" to subject)
        return Reply(200, json("id" to "<${System.currentTimeMillis()}.${sent.size}@$domain>", "message" to "Queued by the Mailgun stand-in; nothing is mailed.").toString())
    }

    private fun customMail(call: Call): Reply {
        if (call.bearer == null) return refuse(401, "Mail endpoint stand-in: an API key is required.")
        if (call.text("action") == "test_connection") return ok("message" to "Mail endpoint stand-in: connected.")
        val to = call.text("to_email")
        if ('@' !in to || call.text("subject").isEmpty()) return refuse(400, "Mail endpoint stand-in: to_email and subject are required.")
        log(call.store).mail += json("provider" to "custom", "to" to to, "from" to call.text("from_email"), "subject" to call.text("subject"))
        return ok("message" to "Mail endpoint stand-in: accepted; nothing is mailed.")
    }

    /** `/osm/{z}/{x}/{y}.png`: the same plain tile for every place on the map. */
    private fun tile(path: String): Reply {
        val parts = path.removePrefix("/osm/").removeSuffix(".png").split('/').map { it.toIntOrNull() }
        val (z, x, y) = parts.takeIf { it.size == 3 && it.all { n -> n != null } }?.map { it!! } ?: return refuse(404, "No such tile")
        if (z !in 0..19 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) return refuse(404, "No such tile")
        return Reply(200, tilePng, "image/png")
    }

    /** A 256 x 256 PNG of one light grey, made here: RGB rows, deflated, with their checksums. */
    private val tilePng: ByteArray by lazy {
        val size = 256
        val row = ByteArray(1 + size * 3) { i -> (if (i == 0) 0 else 0xE0).toByte() }
        val pixels = ByteArrayOutputStream().also { raw -> DeflaterOutputStream(raw).use { d -> repeat(size) { d.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(body) }
            data.writeInt(body.size); data.write(type.toByteArray()); data.write(body); data.writeInt(crc.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        out.toByteArray()
    }

    private fun photoUpload(call: Call, headers: Headers): Reply {
        if (call.method != "POST") return refuse(405, "n8n stand-in: uploads are POSTed.")
        val bytes = headers.getFirst("Content-Length")?.toLongOrNull() ?: 0L
        log(call.store).photoUploads += bytes
        return ok("message" to "n8n stand-in: upload of $bytes bytes received; nothing is stored.")
    }

    /** The caller reads `message` containing "Successful" or a `token`, and builds the link itself. */
    private fun onboarding(call: Call): Reply {
        if (call.text("elder_code").isEmpty() || call.text("elder_name").isEmpty()) {
            return refuse(400, "n8n stand-in: elder_name and elder_code are required.")
        }
        val token = newId("onb_", 16)
        log(call.store).onboardings += copyOf(call.body).put("token", token)
        return Reply(200, json("message" to "Onboarding Successful (n8n stand-in)", "token" to token).toString())
    }

    /** A reading without calories, which the calorie lens shows as "could not work it out". */
    private fun gemini(call: Call, headers: Headers): Reply {
        if (headers.getFirst("x-goog-api-key").isNullOrBlank()) {
            return Reply(403, json("error" to json("code" to 403, "message" to "Gemini stand-in: an API key is required.")).toString())
        }
        val parts = call.body.optJSONArray("contents")?.optJSONObject(0)?.optJSONArray("parts") ?: JSONArray()
        val image = (0 until parts.length()).mapNotNull { parts.optJSONObject(it)?.optJSONObject("inline_data")?.optString("data") }
            .firstOrNull { it.isNotEmpty() } ?: return Reply(400, json("error" to json("code" to 400, "message" to "Gemini stand-in: no image was sent.")).toString())
        val model = call.path.substringAfterLast('/').substringBefore(':')
        val reading = json("reasoning" to "The calorie lens reached a stand-in for Gemini ($model) with no model behind it, " +
            "so the photo (${image.length * 3 / 4} bytes) was not read.")
        val candidate = json("content" to json("role" to "model", "parts" to jsonArray(listOf(json("text" to reading.toString())))))
        return Reply(200, json("candidates" to jsonArray(listOf(candidate))).toString())
    }
}
