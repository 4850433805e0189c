/*
 * Supplies two fixed colour sets for the page, one for dark surfaces and one for light, each
 * pairing a three-step text ramp with a colour group per section. Callers pass the background
 * colour to forSurface to pick a set. They then either look up one section in its parts map or
 * call series to get the groups as an ordered list. Both sets are built once, on first access to
 * the object, and every caller shares them.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

import com.example.ui.theme.DoomAiSection
import com.example.ui.theme.DoomAiTextRamp

/**
 * Holds no state besides the two shared sets, so forSurface hands back one of the same two
 * instances on every call.
 */
internal object DoomAiPagePalette {

    /**
     * Returned by forSurface for surfaces whose luminance is below 0.5. It gives each of the ten
     * sections in SERIES_ORDER a core, heading, figure and soft colour, so series on this set
     * yields ten groups.
     */
    private val DARK = DoomAiBandColours(
        ink = DoomAiTextRamp(
            title = Color(0xFFECE1CD),
            body = Color(0xFFB78D45),
            caption = Color(0xFFAA8341),
        ),
        parts = mapOf(
            DoomAiSection.HEADLINE to DoomAiPartColours(
                core = Color(0xFFCEC102),
                heading = Color(0xFFE2D302),
                figure = Color(0xFFACA002),
                soft = Color(0xFF6C6501),
            ),
            DoomAiSection.VOLUME to DoomAiPartColours(
                core = Color(0xFFFEAB6C),
                heading = Color(0xFFFEC497),
                figure = Color(0xFFFD7710),
                soft = Color(0xFFA44802),
            ),
            DoomAiSection.CALLERS to DoomAiPartColours(
                core = Color(0xFFFDA0DE),
                heading = Color(0xFFFDBCE7),
                figure = Color(0xFFFB64C9),
                soft = Color(0xFFBE0580),
            ),
            DoomAiSection.TIMING to DoomAiPartColours(
                core = Color(0xFF74D504),
                heading = Color(0xFF7EE905),
                figure = Color(0xFF60B104),
                soft = Color(0xFF3D7002),
            ),
            DoomAiSection.CHANNELS to DoomAiPartColours(
                core = Color(0xFF64C9FB),
                heading = Color(0xFF92D9FC),
                figure = Color(0xFF06A6F6),
                soft = Color(0xFF04699C),
            ),
            DoomAiSection.TREND to DoomAiPartColours(
                core = Color(0xFF07DC0E),
                heading = Color(0xFF07F00F),
                figure = Color(0xFF06B70C),
                soft = Color(0xFF047407),
            ),
            DoomAiSection.OUTCOME to DoomAiPartColours(
                core = Color(0xFF07D6B3),
                heading = Color(0xFF07EAC4),
                figure = Color(0xFF05B295),
                soft = Color(0xFF03715E),
            ),
            DoomAiSection.BUSINESS to DoomAiPartColours(
                core = Color(0xFFE3A7FD),
                heading = Color(0xFFEBC0FD),
                figure = Color(0xFFD476FB),
                soft = Color(0xFF9D06DE),
            ),
            DoomAiSection.BLOCKED to DoomAiPartColours(
                core = Color(0xFFB1B9FD),
                heading = Color(0xFFC7CCFE),
                figure = Color(0xFF8A95FD),
                soft = Color(0xFF364AFB),
            ),
            DoomAiSection.SPAM to DoomAiPartColours(
                core = Color(0xFFFEA6AC),
                heading = Color(0xFFFEC0C4),
                figure = Color(0xFFFD707A),
                soft = Color(0xFFC90310),
            ),
        ),
    )
    /**
     * Returned for surfaces with luminance of 0.5 or more. Its keys match those of DARK exactly,
     * so switching between the two sets never changes which sections have colours.
     */
    private val LIGHT = DoomAiBandColours(
        ink = DoomAiTextRamp(
            title = Color(0xFF302512),
            body = Color(0xFF755A2C),
            caption = Color(0xFF816331),
        ),
        parts = mapOf(
            DoomAiSection.HEADLINE to DoomAiPartColours(
                core = Color(0xFF464101),
                heading = Color(0xFF393501),
                figure = Color(0xFF5F5901),
                soft = Color(0xFF9B9102),
            ),
            DoomAiSection.VOLUME to DoomAiPartColours(
                core = Color(0xFF6A2F01),
                heading = Color(0xFF572601),
                figure = Color(0xFF913F01),
                soft = Color(0xFFEB6702),
            ),
            DoomAiSection.CALLERS to DoomAiPartColours(
                core = Color(0xFF7D0355),
                heading = Color(0xFF670346),
                figure = Color(0xFFA80471),
                soft = Color(0xFFFA3DBB),
            ),
            DoomAiSection.TIMING to DoomAiPartColours(
                core = Color(0xFF274801),
                heading = Color(0xFF203B01),
                figure = Color(0xFF356202),
                soft = Color(0xFF57A003),
            ),
            DoomAiSection.CHANNELS to DoomAiPartColours(
                core = Color(0xFF034465),
                heading = Color(0xFF023752),
                figure = Color(0xFF045D89),
                soft = Color(0xFF0696DF),
            ),
            DoomAiSection.TREND to DoomAiPartColours(
                core = Color(0xFF024B05),
                heading = Color(0xFF023D04),
                figure = Color(0xFF036606),
                soft = Color(0xFF05A60A),
            ),
            DoomAiSection.OUTCOME to DoomAiPartColours(
                core = Color(0xFF02493D),
                heading = Color(0xFF023B32),
                figure = Color(0xFF036353),
                soft = Color(0xFF05A187),
            ),
            DoomAiSection.BUSINESS to DoomAiPartColours(
                core = Color(0xFF680492),
                heading = Color(0xFF560379),
                figure = Color(0xFF8B05C4),
                soft = Color(0xFFCB5CFB),
            ),
            DoomAiSection.BLOCKED to DoomAiPartColours(
                core = Color(0xFF0418CD),
                heading = Color(0xFF0314A9),
                figure = Color(0xFF1D33FA),
                soft = Color(0xFF7684FC),
            ),
            DoomAiSection.SPAM to DoomAiPartColours(
                core = Color(0xFF86020B),
                heading = Color(0xFF6E0209),
                figure = Color(0xFFB2030E),
                soft = Color(0xFFFC505C),
            ),
        ),
    )

    /**
     * Fixes each section's position when colours are handed out as a list. The order of this list,
     * not the map's order, decides which group comes first, and a section left out here is never
     * returned by series even if a set colours it.
     */
    private val SERIES_ORDER: List<DoomAiSection> = listOf(
        DoomAiSection.HEADLINE,
        DoomAiSection.VOLUME,
        DoomAiSection.CALLERS,
        DoomAiSection.TIMING,
        DoomAiSection.CHANNELS,
        DoomAiSection.TREND,
        DoomAiSection.OUTCOME,
        DoomAiSection.BUSINESS,
        DoomAiSection.BLOCKED,
        DoomAiSection.SPAM,
    )

    /**
     * Splits on relative luminance, which Compose reports from 0 for black to 1 for white. A
     * surface at 0.2 gets DARK, while one at exactly 0.5 fails the strict less-than and gets
     * LIGHT. Only the surface colour is examined, not any app theme.
     */
    fun forSurface(surface: Color): DoomAiBandColours =
        if (surface.luminance() < 0.5f) DARK else LIGHT

    /**
     * Walks SERIES_ORDER and looks up each section in band.parts. mapNotNull skips a section the
     * band has no entry for instead of failing, so a band without TIMING would return nine groups,
     * with CHANNELS moved to index 3. With either built-in set, the result has ten groups, from
     * HEADLINE first to SPAM last.
     */
    fun series(band: DoomAiBandColours): List<DoomAiPartColours> =
        SERIES_ORDER.mapNotNull { band.parts[it] }
}
