/*
 * Turns a list of places into one line of text per place, each with a Google Maps link, and hands
 * that text to WhatsApp or WhatsApp Business. Every public send path builds the text first, checks
 * which chat app is installed, then tries three launches in a fixed order: a chat deep link for
 * the phone number, a package-pinned ACTION_SEND, then the system share sheet. All launches go
 * through one helper, which turns any start failure into false. That is how each route falls
 * through to the next one. The object holds no state, so its calls can be made in any order.
 */
package com.example.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.data.model.ContactKeyRules
import java.util.Locale

/**
 * Sends locations out as a plain text message inside WhatsApp.
 *
 * Every route degrades to a false return rather than an exception. Everything goes through
 * an ordinary `ACTION_VIEW` / `ACTION_SEND` hand-off and the user taps send inside WhatsApp.
 *
 * Coordinate precision:
 *  - [buildShareText] and [mapsLink] format latitude/longitude to AT MOST 6 decimal places.
 *  - Within those 6 places, trailing zeros AND a then-dangling '.' are stripped, so
 *    e.g. 16.5900000… yields "16.59", not "16.590000".
 */
object WhatsAppLocationShare {

    /** WhatsApp (consumer) package id. */
    const val PACKAGE_WHATSAPP = "com.whatsapp"

    /** WhatsApp Business package id. */
    const val PACKAGE_WHATSAPP_BUSINESS = "com.whatsapp.w4b"

    /**
     * Used only as the tag for the SafeLog calls in isInstalled and launch.
     */
    private const val TAG = "WhatsAppLocationShare"

    /** Google Maps universal "find this place" link. */
    private const val MAPS_SEARCH_PREFIX = "https://www.google.com/maps/search/?api=1&query="

    /** WhatsApp deep-link endpoint that pre-fills a person's chat. */
    private const val WHATSAPP_CHAT_PREFIX = "https://api.whatsapp.com/send?phone="

    /** Title shown on the system share sheet. */
    private const val SHARE_SHEET_TITLE = "Send these places"

    /**
     * Builds the exact text that will be dropped into WhatsApp, one place per line:
     *
     *   Home — https://www.google.com/maps/search/?api=1&query=16.59,81.52
     *
     * A blank label is replaced by the coordinate pair. Order follows the [locations] list
     * as given. An empty list yields an empty string.
     */
    fun buildShareText(locations: List<ShareLocationOption>): String {
        // The early return keeps an empty list from producing any separator or link at all.
        if (locations.isEmpty()) return ""
        return locations.joinToString(separator = "\n") { option ->
            val label = option.label.trim().ifEmpty {
                coordinatePair(option.latitude, option.longitude)
            }
            "$label — ${mapsLink(option.latitude, option.longitude)}"
        }
    }

    /** A single Google Maps universal link for the supplied coordinates, at up to 6 dp. */
    fun mapsLink(latitude: Double, longitude: Double): String {
        // It shares coordinatePair with the label fallback, so the label and the link always show
        // the same digits.
        return MAPS_SEARCH_PREFIX + coordinatePair(latitude, longitude)
    }

    /** True when the consumer WhatsApp app is installed on this phone. */
    fun isWhatsAppInstalled(context: Context): Boolean {
        return isInstalled(context, PACKAGE_WHATSAPP)
    }

    /** True when WhatsApp Business is installed on this phone. */
    fun isWhatsAppBusinessInstalled(context: Context): Boolean {
        return isInstalled(context, PACKAGE_WHATSAPP_BUSINESS)
    }

    /**
     * Sends the places to whichever WhatsApp is installed.
     *
     * Routing order:
     *  1. Neither WhatsApp is installed   → returns false.
     *  2. Exactly one chat app installed  → open that app's chat for [phone]; failing that,
     *     `ACTION_SEND` to that app; failing that, the system share sheet.
     *  3. Both installed                  → the system share sheet so the user picks the app.
     *
     * Returns false when there is nothing to share or nothing could be launched.
     */
    fun shareLocations(context: Context, phone: String, locations: List<ShareLocationOption>): Boolean {
        val text = buildShareText(locations)
        // buildShareText only returns blank for an empty list, because every non-empty line
        // contains " — " and a link.
        if (text.isBlank()) {
            return false
        }

        // The list holds zero, one or two package ids, with consumer WhatsApp first when both are
        // present.
        val installed = installedChatApps(context)

        if (installed.isEmpty()) {
            return false
        }

        // With exactly one app, all three routes stay pinned to that package until the share
        // sheet, which is not pinned.
        if (installed.size == 1) {
            val onlyApp = installed.first()
            if (openTheChatForThatPerson(context, onlyApp, phone, text)) {
                return true
            }
            if (handTheWordsToTheApp(context, onlyApp, text)) {
                return true
            }
            // The share sheet is not limited to any package, so the text can go to any app that
            // accepts text/plain.
            return shareThroughTheSheet(context, text)
        }

        // Both WhatsApp flavours are on the phone: let the user choose through the share sheet.
        return shareThroughTheSheet(context, text)
    }

    /**
     * Sends the chosen [locations] to the app named by [targetPackage]. Never throws.
     *
     * Returns false when there is nothing to send, [targetPackage] is blank, or that app is
     * not installed. Otherwise tries the chat deep link for [phone], then `ACTION_SEND` to the
     * app, then the system share sheet.
     *
     * @param context Any Context; if it is not an Activity the Intent gets NEW_TASK.
     * @param phone Destination phone; may be blank or toll-free, in which case the deep link
     *   is skipped.
     * @param locations The selected places. An empty list sends nothing.
     * @return true when some chat surface was launched.
     */
    fun shareLocationsTo(
        context: Context,
        phone: String,
        locations: List<ShareLocationOption>,
        targetPackage: String,
    ): Boolean {
        // The cheap checks on the payload and the package name run before the PackageManager query
        // in isInstalled.
        val payload = buildShareText(locations)
        if (payload.isBlank()) {
            return false
        }

        if (targetPackage.isBlank()) {
            return false
        }

        if (!isInstalled(context, targetPackage)) {
            return false
        }

        // From here the routing is the same as the single-app branch of shareLocations, but with
        // the package the caller chose.
        return shareToOneApp(context, targetPackage, phone, payload)
    }

    /**
     * Opens a `geo:` intent on THIS phone for a coordinate, falling back to a Google Maps
     * web link.
     *
     * Never throws: returns false when neither intent could be started.
     *
     * @param context Any Context; Intent gets NEW_TASK when not an Activity.
     * @param latitude Decimal degrees; when either coordinate is null "0,0" is used.
     * @param longitude Decimal degrees; see [latitude].
     * @param label Optional human label shown at the marker.
     * @return true when an activity started.
     */
    fun openTheMapOnThisPhone(
        context: Context,
        latitude: Double?,
        longitude: Double?,
        label: String?,
    ): Boolean {
        // Formatting goes through coordinatePair, so the geo URI uses the same trimmed 6-dp values
        // as the shared links.
        val pair = if (latitude != null && longitude != null) {
            coordinatePair(latitude, longitude)
        } else {
            "0,0"
        }
        val cleanLabel = label?.trim().orEmpty()
        // The label is appended in parentheses after the query pair and passed through Uri.encode.
        // For example, "Home Office" becomes "Home%20Office", so a space cannot break the URI.
        val queryUri = if (cleanLabel.isEmpty()) {
            "geo:$pair?q=$pair"
        } else {
            "geo:$pair?q=$pair(${Uri.encode(cleanLabel)})"
        }
        // Without a label, the URI is for example "geo:16.59,81.52?q=16.59,81.52".
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(queryUri))
        if (launch(context, intent)) return true

        // Fall back to a Google Maps web URL.
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("$MAPS_SEARCH_PREFIX$pair"))
        // The web fallback drops the label and keeps only the coordinate pair.
        return launch(context, webIntent)
    }

    // --- internals ------------------------------------------------------------------------

    /**
     * "lat,lng" with each side rounded to AT MOST 6 decimal places and trailing zeros (plus a
     * then-dangling '.') removed.
     */
    private fun coordinatePair(latitude: Double, longitude: Double): String {
        return "${formatCoordinate(latitude)},${formatCoordinate(longitude)}"
    }

    /**
     * Serializes one coordinate with at most 6 fractional digits and no trailing zeros.
     * NaN and infinite values become "0".
     */
    internal fun formatCoordinate(value: Double): String {
        // Without this check, "%.6f" would print "NaN" or "Infinity", and those are not valid map
        // coordinates.
        if (value.isNaN() || value.isInfinite()) return "0"
        // Locale.US guarantees a '.' separator so the trimming logic below is predictable
        // regardless of the user's device locale (which would otherwise print ',' and break it).
        val sixDp = String.format(Locale.US, "%.6f", value)
        // Strip trailing zeros, then a '.' left at the end.
        val stripped = sixDp.trimEnd('0').trimEnd('.')
        // An empty string, "-" or "-0" can only mean the value rounded to zero.
        return if (stripped.isEmpty() || stripped == "-" || stripped == "-0") "0" else stripped
    }

    /** The WhatsApp packages that are actually installed on this phone. */
    private fun installedChatApps(context: Context): List<String> {
        // Each package is probed separately, so a failed probe for one does not hide the other.
        val result = mutableListOf<String>()
        if (isInstalled(context, PACKAGE_WHATSAPP)) result.add(PACKAGE_WHATSAPP)
        if (isInstalled(context, PACKAGE_WHATSAPP_BUSINESS)) result.add(PACKAGE_WHATSAPP_BUSINESS)
        return result
    }

    /**
     * Hands the text to a specific, known-installed chat app. If the destination phone number
     * is usable we open that app's chat for it; otherwise we ACTION_SEND to [targetPackage]
     * alone, and finally fall back to the share sheet.
     */
    private fun shareToOneApp(
        context: Context,
        targetPackage: String,
        phone: String,
        text: String,
    ): Boolean {
        // Route 1: deep-link a chat for the supplied phone number.
        if (openTheChatForThatPerson(context, targetPackage, phone, text)) return true

        // Route 2: ACTION_SEND the text into the app directly (user taps the contact).
        if (handTheWordsToTheApp(context, targetPackage, text)) return true

        // Route 3: last resort, the generic share sheet so the text still leaves the app.
        return shareThroughTheSheet(context, text)
    }

    /**
     * `https://api.whatsapp.com/send?phone=DIGITS&text=ENCODED_TEXT` pinned to [pkg].
     * Returns false for blank/toll-free numbers so the caller can fall through.
     */
    private fun openTheChatForThatPerson(
        context: Context,
        pkg: String,
        phone: String,
        text: String,
    ): Boolean {
        // The trimmed number is what gets checked and normalized below.
        val trimmed = phone.trim()
        if (trimmed.isEmpty()) return false

        // Toll-free numbers are not opened as chats.
        if (ContactKeyRules.isTollFree(trimmed)) return false

        // A blank result from formatForWhatsApp means no usable number. Returning false lets the
        // caller fall through to ACTION_SEND.
        val digits = PhoneNumberNormalizer.formatForWhatsApp(trimmed)
        if (digits.isBlank()) return false

        // The text must be encoded because its maps links contain '&', '=' and '?', and there are
        // newlines between places. Left raw, the first "&query=" would be read as a separate
        // parameter of the WhatsApp link, and the text would be cut short.
        val deepLink = "$WHATSAPP_CHAT_PREFIX$digits&text=${Uri.encode(text)}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
            // Pinning the package makes the https link open in that WhatsApp flavour instead of a
            // browser or a chooser. If that app cannot handle it, startActivity throws, and launch
            // returns false.
            setPackage(pkg)
        }
        return launch(context, intent)
    }

    /** ACTION_SEND text/plain scoped to [pkg]. */
    private fun handTheWordsToTheApp(context: Context, pkg: String, text: String): Boolean {
        // setPackage limits delivery to pkg. The user then picks the contact inside that app.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            setPackage(pkg)
        }
        return launch(context, intent)
    }

    /** The generic Android share sheet. */
    private fun shareThroughTheSheet(context: Context, text: String): Boolean {
        // This intent has no package set, so every app that accepts text/plain is offered.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser intent itself goes through launch, so it gets NEW_TASK when the context is
        // not an Activity.
        val chooser = Intent.createChooser(send, SHARE_SHEET_TITLE)
        return launch(context, chooser)
    }

    /** Safe PackageManager probe; any failure counts as not installed. */
    private fun isInstalled(context: Context, packageName: String): Boolean {
        return try {
            // The returned ApplicationInfo is ignored. Only whether the lookup throws matters,
            // because getApplicationInfo throws NameNotFoundException for an absent package.
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (ex: Exception) {
            // The exception is not logged, so a lookup failure of any other kind is also reported
            // as not installed.
            SafeLog.d(TAG, "A chat app is not on this phone")
            false
        }
    }

    /**
     * Starts the activity, adding NEW_TASK for non-Activity contexts. Every failure is
     * swallowed and reported via the Boolean.
     */
    private fun launch(context: Context, intent: Intent): Boolean {
        return try {
            // Intent(intent) copies the intent, so adding the flag does not change the caller's
            // object. Starting an activity from a non-Activity context without NEW_TASK throws.
            val launchIntent = if (context is Activity) intent else Intent(intent).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(launchIntent)
            true
        } catch (ex: Exception) {
            // This also catches ActivityNotFoundException, which happens when no app handles the
            // intent. That is how each route reports failure to the next.
            SafeLog.w(TAG, "A chat app did not open for the places", ex)
            false
        }
    }
}
