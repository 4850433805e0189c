package com.example.util

import androidx.compose.ui.graphics.Color
import com.example.ui.components.tronContrastRatio
import com.example.ui.theme.TronAmber
import com.example.ui.theme.TronAmberBright
import com.example.ui.theme.TronBackground
import com.example.ui.theme.TronContainer
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronCyanBright
import com.example.ui.theme.TronDeepSpace
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronGoldDeep
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronOnline
import com.example.ui.theme.TronOrange
import com.example.ui.theme.TronOrangeBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronRedDeep
import com.example.ui.theme.TronRedWash
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody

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
            accent = TronCyan,
            iconTint = TronCyanBright,
            title = TronText,
            body = TronTextBody,
            background = TronSurface
        ),
        Kind.INCOMING_CALL to Paint(
            accent = TronRed,
            iconTint = TronRedWash,
            title = TronGoldBright,
            body = TronText,
            background = TronRedDeep
        ),
        Kind.OUTGOING_CALL to Paint(
            accent = TronAmber,
            iconTint = TronAmberBright,
            title = TronGoldBright,
            body = TronAmberBright,
            background = TronSurfaceVariant
        ),
        Kind.MISSED_CALL to Paint(
            accent = TronAmberBright,
            iconTint = TronGoldBright,
            title = TronGoldBright,
            body = TronAmberBright,
            background = TronBackground
        ),
        Kind.ALARM to Paint(
            accent = TronOrange,
            iconTint = TronOrangeBright,
            title = TronOrangeBright,
            body = TronTextBody,
            background = TronContainer
        ),
        Kind.SUCCESS to Paint(
            accent = TronOnline,
            iconTint = TronHotWhite,
            title = TronOnline,
            body = TronTextBody,
            background = TronDeepSpace
        ),
        Kind.PAYMENT to Paint(
            accent = TronGold,
            iconTint = TronGoldBright,
            title = TronHotWhite,
            body = TronText,
            background = TronGoldDeep
        )
    )

    /**
     * Paints for light surfaces: the dark paints' accents and icon tints,
     * with dark text on a light background.
     */
    private val LIGHT_PAINTS: Map<Kind, Paint> = DARK_PAINTS.mapValues { (_, paint) ->
        paint.copy(
            title = TronDeepSpace,
            body = TronSurfaceVariant,
            background = TronHotWhite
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
