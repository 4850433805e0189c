package com.example.util

import androidx.compose.ui.graphics.Color
import com.example.ui.components.tronContrastRatio
import com.example.ui.theme.tronAmber
import com.example.ui.theme.tronAmberBright
import com.example.ui.theme.tronBackground
import com.example.ui.theme.tronContainer
import com.example.ui.theme.tronCyan
import com.example.ui.theme.tronCyanBright
import com.example.ui.theme.tronDeepSpace
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronGoldDeep
import com.example.ui.theme.tronHotWhite
import com.example.ui.theme.tronOnline
import com.example.ui.theme.tronOrange
import com.example.ui.theme.tronOrangeBright
import com.example.ui.theme.tronRed
import com.example.ui.theme.tronRedDeep
import com.example.ui.theme.tronRedWash
import com.example.ui.theme.tronSurface
import com.example.ui.theme.tronSurfaceVariant
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextBody

/**
 * TRON notification theme: the colors each notification kind is painted
 * with — accent, icon tint, title, body and background.
 */
object TronNotificationTheme {

    /** The notification archetypes the TRON app paints. */
    enum class Kind {
        /** Generic ongoing/status notification. */
        NORMAL,
        /** Incoming call alert — red family. */
        INCOMING_CALL,
        /** Outgoing call — amber family. */
        OUTGOING_CALL,
        /** Missed call. */
        MISSED_CALL,
        /** Alarm / reminder. */
        ALARM,
        /** Success confirmations. */
        SUCCESS,
        /** Payment + transaction surfaces — gold family. */
        PAYMENT
    }

    /** A kind's TRON paint. */
    data class Paint(
        /** Accent color. */
        val accent: Color,
        /** Icon tint. */
        val iconTint: Color,
        /** Notification title color. */
        val title: Color,
        /** Notification body text color. */
        val body: Color,
        /** Background color under title/body/icon. */
        val background: Color
    ) {
        /** Title text-on-background contrast ratio. */
        fun titleContrast(): Float = tronContrastRatio(title, background)
        /** Body text-on-background contrast ratio. */
        fun bodyContrast(): Float = tronContrastRatio(body, background)
    }

    /** Paints for dark surfaces, one per kind. */
    private val DARK_PAINTS: Map<Kind, Paint> = mapOf(
        Kind.NORMAL to Paint(
            accent = tronCyan,
            iconTint = tronCyanBright,
            title = tronText,
            body = tronTextBody,
            background = tronSurface
        ),
        Kind.INCOMING_CALL to Paint(
            accent = tronRed,
            iconTint = tronRedWash,
            title = tronGoldBright,
            body = tronText,
            background = tronRedDeep
        ),
        Kind.OUTGOING_CALL to Paint(
            accent = tronAmber,
            iconTint = tronAmberBright,
            title = tronGoldBright,
            body = tronAmberBright,
            background = tronSurfaceVariant
        ),
        Kind.MISSED_CALL to Paint(
            accent = tronAmberBright,
            iconTint = tronGoldBright,
            title = tronGoldBright,
            body = tronAmberBright,
            background = tronBackground
        ),
        Kind.ALARM to Paint(
            accent = tronOrange,
            iconTint = tronOrangeBright,
            title = tronOrangeBright,
            body = tronTextBody,
            background = tronContainer
        ),
        Kind.SUCCESS to Paint(
            accent = tronOnline,
            iconTint = tronHotWhite,
            title = tronOnline,
            body = tronTextBody,
            background = tronDeepSpace
        ),
        Kind.PAYMENT to Paint(
            accent = tronGold,
            iconTint = tronGoldBright,
            title = tronHotWhite,
            body = tronText,
            background = tronGoldDeep
        )
    )

    /**
     * Paints for light surfaces: the dark paints' accents and icon tints,
     * with dark text on a light background.
     */
    private val LIGHT_PAINTS: Map<Kind, Paint> = DARK_PAINTS.mapValues { (_, paint) ->
        paint.copy(
            title = tronDeepSpace,
            body = tronSurfaceVariant,
            background = tronHotWhite
        )
    }

    /**
     * The TRON paint for [kind].
     *
     * @param darkSurface true (the default) for the dark paints, false for
     *        the light ones.
     */
    fun paintFor(kind: Kind, darkSurface: Boolean = true): Paint =
        if (darkSurface) DARK_PAINTS.getValue(kind) else LIGHT_PAINTS.getValue(kind)

    /** The accent alone, for callers that paint a single notification color. */
    fun accentFor(kind: Kind): Color = DARK_PAINTS.getValue(kind).accent
}
