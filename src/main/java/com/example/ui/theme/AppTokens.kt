/*
 * Collects the app's sizes, spacing, text sizes and a few colours into nested objects under
 * AppTokens, so screens read one named token instead of a literal number. Nearly every size is a
 * @Composable getter with no backing field, so it is recomputed on each read and can only be read
 * inside a composition. Most of these getters call ResponsiveUtils.fluidDp or fluidSp with three
 * values ordered smallest to largest; the rest forward a named ResponsiveUtils property. Health
 * and Nutrition alias Type entries rather than holding their own numbers, so edits to Type flow
 * into them, while the colours and StatusBadge values are plain constants.
 */
package com.example.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Unified Design Token System
 *
 * Most values are fluid (responsive) and scale across device sizes
 * via ResponsiveUtils.
 */
object AppTokens {

    /** Whether current composition is dark mode */
    @Composable
    fun isDark(): Boolean = WhoCallerThemeStyle.isDark()

    /**
     * SPACING TOKENS
     * Fluid spacing system that scales across device sizes
     */
    object Spacing {
        // From xxs to xxl each argument position rises token by token, e.g. the middle values run
        // 2, 4, 8, 12, 16, 24, 32 dp, so the scale stays ordered at every position.
        val xxs: Dp @Composable get() = ResponsiveUtils.fluidDp(2.dp, 2.dp, 3.dp)
        val xs: Dp @Composable get() = ResponsiveUtils.fluidDp(3.dp, 4.dp, 5.dp)
        val sm: Dp @Composable get() = ResponsiveUtils.fluidDp(6.dp, 8.dp, 10.dp)
        val md: Dp @Composable get() = ResponsiveUtils.fluidDp(10.dp, 12.dp, 14.dp)
        val lg: Dp @Composable get() = ResponsiveUtils.fluidDp(14.dp, 16.dp, 20.dp)
        val xl: Dp @Composable get() = ResponsiveUtils.fluidDp(20.dp, 24.dp, 28.dp)
        val xxl: Dp @Composable get() = ResponsiveUtils.fluidDp(28.dp, 32.dp, 36.dp)
        // Computed from its own literals, while Layout.touchMin reads
        // ResponsiveUtils.touchTargetMin, so this file does not keep the two equal; its first two
        // values are both 48 dp.
        val touchTargetMin: Dp @Composable get() = ResponsiveUtils.fluidDp(48.dp, 48.dp, 56.dp)
        // Reads the same ResponsiveUtils property as Layout.screenPaddingH, so both names return
        // the same padding.
        val screenH: Dp @Composable get() = ResponsiveUtils.screenHorizontalPadding
        // Reads the same property as Layout.sectionSpacing.
        val sectionV: Dp @Composable get() = ResponsiveUtils.sectionVerticalSpacing
    }

    /**
     * TYPOGRAPHY SCALE
     * Type scale with clear hierarchy
     *
     * Hierarchy guidelines:
     * - Display: Primary content, headers
     * - Title: Section headers, card titles
     * - Body: Main content text
     * - Label: Secondary info, metadata, footnotes
     * - Micro: Compact badges, icons, small text
     */
    object Type {
        /**
         * Sizes rise from micro to display at each argument position, e.g. the middle values run
         * 10, 11, 12, 13, 14, 15, 16, 18, 22, 26 sp. Health and Nutrition read these getters, so
         * editing one here resizes those screens too.
         */
        val micro: TextUnit @Composable get() = ResponsiveUtils.fluidSp(9.sp, 10.sp, 11.sp)   // Compact badges, icons
        val labelSm: TextUnit @Composable get() = ResponsiveUtils.fluidSp(10.sp, 11.sp, 12.sp) // Compact captions
        val labelMd: TextUnit @Composable get() = ResponsiveUtils.fluidSp(11.sp, 12.sp, 13.sp) // Captions, footnotes
        val labelLg: TextUnit @Composable get() = ResponsiveUtils.fluidSp(12.sp, 13.sp, 14.sp) // Secondary text
        val bodyMd: TextUnit @Composable get() = ResponsiveUtils.fluidSp(13.sp, 14.sp, 15.sp) // Body text (standard)
        val bodyLg: TextUnit @Composable get() = ResponsiveUtils.fluidSp(14.sp, 15.sp, 16.sp) // Body text (prominent)
        val titleSm: TextUnit @Composable get() = ResponsiveUtils.fluidSp(15.sp, 16.sp, 18.sp) // Subtitle, card title
        val titleMd: TextUnit @Composable get() = ResponsiveUtils.fluidSp(17.sp, 18.sp, 20.sp) // Section title
        val titleLg: TextUnit @Composable get() = ResponsiveUtils.fluidSp(20.sp, 22.sp, 24.sp) // Page title
        val display: TextUnit @Composable get() = ResponsiveUtils.fluidSp(24.sp, 26.sp, 30.sp) // Hero text
    }

    /**
     * COMPONENT SIZES
     * Standardized sizes for consistent component rendering
     */
    object Icon {
        /**
         * xs, md, nav, navSelected and callerAction forward ResponsiveUtils properties, while sm,
         * lg, xl and xxl carry their own three-value literals.
         */
        val xs: Dp @Composable get() = ResponsiveUtils.chipIconSize           // Chips, badges
        val sm: Dp @Composable get() = ResponsiveUtils.fluidDp(14.dp, 16.dp, 18.dp) // 14-18dp - Small icons
        val md: Dp @Composable get() = ResponsiveUtils.actionIconSize         // Standard icons
        val lg: Dp @Composable get() = ResponsiveUtils.fluidDp(22.dp, 24.dp, 28.dp) // 22-28dp - Large icons
        /**
         * Uses the same 28, 32, 36 dp values as Spacing.xxl, but as separate literals, so changing
         * one leaves the other as it is.
         */
        val xl: Dp @Composable get() = ResponsiveUtils.fluidDp(28.dp, 32.dp, 36.dp) // 28-36dp - Hero icons
        val xxl: Dp @Composable get() = ResponsiveUtils.fluidDp(36.dp, 40.dp, 48.dp) // 36-48dp - Empty state icons
        val nav: Dp @Composable get() = ResponsiveUtils.navIconSizeUnselected // Navigation unselected
        val navSelected: Dp @Composable get() = ResponsiveUtils.navIconSizeSelected // Navigation selected
        val callerAction: Dp @Composable get() = ResponsiveUtils.callerDockIconSize // Caller action icons
    }

    /**
     * Only xl is built from literals here; sm, md and lg take their size from ResponsiveUtils.
     */
    object Avatar {
        val sm: Dp @Composable get() = ResponsiveUtils.avatarSizeSm   // Chips, list items
        val md: Dp @Composable get() = ResponsiveUtils.avatarSizeMd   // Lists, cards
        val lg: Dp @Composable get() = ResponsiveUtils.avatarSizeLg   // Profiles, headers
        val xl: Dp @Composable get() = ResponsiveUtils.fluidDp(72.dp, 80.dp, 96.dp) // Hero avatars
    }

    object Button {
        val height: Dp @Composable get() = ResponsiveUtils.buttonHeight           // Standard
        val heightSm: Dp @Composable get() = ResponsiveUtils.fluidDp(32.dp, 36.dp, 40.dp) // Compact
        val iconSize: Dp @Composable get() = ResponsiveUtils.fluidDp(44.dp, 48.dp, 52.dp) // Icon-only
        /**
         * Same 4, 8, 12 dp values as the horizontal part of contentPaddingCompact, written twice,
         * so both must be edited to stay equal.
         */
        val paddingH: Dp @Composable get() = ResponsiveUtils.fluidDp(4.dp, 8.dp, 12.dp)  // Horizontal
        /**
         * Each PaddingValues getter builds a new PaddingValues on every read. In every preset the
         * horizontal value is at least the vertical one, e.g. compact gives 8 by 4 dp at the
         * middle step.
         */
        val contentPaddingCompact: PaddingValues @Composable get() = PaddingValues(
            horizontal = ResponsiveUtils.fluidDp(4.dp, 8.dp, 12.dp),
            vertical = ResponsiveUtils.fluidDp(2.dp, 4.dp, 6.dp)
        )
        /**
         * Smaller than compact at every step, e.g. 5 by 3 dp against 8 by 4 dp in the middle.
         */
        val contentPaddingUltraCompact: PaddingValues @Composable get() = PaddingValues(
            horizontal = ResponsiveUtils.fluidDp(3.dp, 5.dp, 8.dp),
            vertical = ResponsiveUtils.fluidDp(2.dp, 3.dp, 5.dp)
        )
        /**
         * The largest preset, 14 by 8 dp at the middle step.
         */
        val contentPaddingStandard: PaddingValues @Composable get() = PaddingValues(
            horizontal = ResponsiveUtils.fluidDp(10.dp, 14.dp, 18.dp),
            vertical = ResponsiveUtils.fluidDp(6.dp, 8.dp, 10.dp)
        )
        val iconGap: Dp @Composable get() = ResponsiveUtils.fluidDp(3.dp, 4.dp, 5.dp)
        /**
         * The only Button text size; Double.sp accepts fractional values such as 11.5.
         */
        val labelCompact: TextUnit @Composable get() = ResponsiveUtils.fluidSp(10.sp, 11.5.sp, 12.5.sp)
    }

    object Card {
        /**
         * Horizontal padding forwards a ResponsiveUtils property while vertical padding is set
         * from literals here, so the two can scale differently.
         */
        val paddingH: Dp @Composable get() = ResponsiveUtils.cardHorizontalPadding  // Horizontal
        val paddingV: Dp @Composable get() = ResponsiveUtils.fluidDp(10.dp, 12.dp, 16.dp)  // Vertical
        val paddingSm: Dp @Composable get() = ResponsiveUtils.fluidDp(8.dp, 10.dp, 12.dp)  // Compact
        /**
         * Same 6, 8, 10 dp values as Spacing.sm and Health.rowGap, but not linked to them.
         */
        val gap: Dp @Composable get() = ResponsiveUtils.fluidDp(6.dp, 8.dp, 10.dp)  // Between items
    }

    object Chip {
        /**
         * height comes from ResponsiveUtils while heightLg uses literals that match
         * Button.heightSm's 32, 36, 40 dp.
         */
        val height: Dp @Composable get() = ResponsiveUtils.chipHeight
        val heightLg: Dp @Composable get() = ResponsiveUtils.fluidDp(32.dp, 36.dp, 40.dp)
        val paddingH: Dp @Composable get() = ResponsiveUtils.fluidDp(8.dp, 10.dp, 12.dp)
    }

    /**
     * SEARCH BAR TOKENS
     * Standardized search bar sizing and padding across the app.
     */
    object SearchBar {
        /**
         * Its three values span only 52 to 56 dp, a narrower spread than most tokens.
         */
        val height: Dp @Composable get() = ResponsiveUtils.fluidDp(52.dp, 54.dp, 56.dp)
        val paddingH: Dp @Composable get() = ResponsiveUtils.fluidDp(14.dp, 16.dp, 18.dp)
    }

    /**
     * LAYOUT TOKENS
     * Core layout measurements for consistency
     */
    object Layout {
        /**
         * Each entry forwards one ResponsiveUtils property unchanged and adds no scaling of its
         * own.
         */
        val screenPaddingH: Dp @Composable get() = ResponsiveUtils.screenHorizontalPadding
        /** Flat cards: no tonal or shadow elevation. */
        val cardElevationLevel0: Dp = 0.dp
        val sectionSpacing: Dp @Composable get() = ResponsiveUtils.sectionVerticalSpacing
        val emptyStateIconBg: Dp @Composable get() = ResponsiveUtils.emptyStateIconContainer
        val emptyStateIcon: Dp @Composable get() = ResponsiveUtils.emptyStateIcon
        val emptyStatePadding: Dp @Composable get() = ResponsiveUtils.emptyStatePadding
        val touchMin: Dp @Composable get() = ResponsiveUtils.touchTargetMin
        val dialerDisplay: Dp @Composable get() = ResponsiveUtils.dialerDisplayHeight
        val keypadKey: Dp @Composable get() = ResponsiveUtils.keypadKeySize
        val callerFab: Dp @Composable get() = ResponsiveUtils.callerFabSize
    }

    /**
     * paddingV, sheetTopPadding and actionGap share the 12, 16, 20 dp values as independent
     * literals, so each can be retuned alone.
     */
    object Stroke {
        /** Thinnest outline, for dividers and ghosted borders. */
        val hairline: Dp = 1.dp
    }

    object Dialog {
        /**
         * Horizontal padding is the only Dialog value taken from ResponsiveUtils.
         */
        val paddingH: Dp @Composable get() = ResponsiveUtils.dialogHorizontalPadding
        val paddingV: Dp @Composable get() = ResponsiveUtils.fluidDp(12.dp, 16.dp, 20.dp)
        val sheetTopPadding: Dp @Composable get() = ResponsiveUtils.fluidDp(12.dp, 16.dp, 20.dp)
        val titleGap: Dp @Composable get() = ResponsiveUtils.fluidDp(8.dp, 12.dp, 16.dp)
        val actionGap: Dp @Composable get() = ResponsiveUtils.fluidDp(12.dp, 16.dp, 20.dp)
    }

    /**
     * Call screen text sizes are literals, not Type aliases, and several use half-sp steps such as
     * 13.5.
     */
    object CallHUD {
        val callerNameSize: TextUnit @Composable get() = ResponsiveUtils.fluidSp(22.sp, 25.sp, 28.sp)
        val callerSubtitleSize: TextUnit @Composable get() = ResponsiveUtils.fluidSp(13.5.sp, 15.sp, 16.sp)
        val statusTextSize: TextUnit @Composable get() = ResponsiveUtils.fluidSp(12.sp, 13.5.sp, 14.5.sp)
        val timerSize: TextUnit @Composable get() = ResponsiveUtils.fluidSp(16.sp, 18.sp, 20.sp)
        val actionButtonSize: Dp @Composable get() = ResponsiveUtils.fluidDp(44.dp, 48.dp, 54.dp)
        /**
         * Larger than actionButtonSize at every step, e.g. 66 dp against 48 dp in the middle.
         */
        val callEndFabSize: Dp @Composable get() = ResponsiveUtils.fluidDp(60.dp, 66.dp, 70.dp)
    }

    /**
     * HEALTH SCREEN TOKENS
     * Specific sizing for health logging and list items.
     */
    object Health {
        /**
         * Text sizes here alias Type getters, e.g. titleSize resolves through Type.titleSm to the
         * 15, 16, 18 sp values, so they follow any change to the base scale.
         */
        val titleSize: TextUnit @Composable get() = Type.titleSm
        val subtitleSize: TextUnit @Composable get() = Type.labelSm
        val categoryBadgeSize: TextUnit @Composable get() = Type.micro
        val loggedTimeBadgeSize: TextUnit @Composable get() = Type.labelSm
        val streakNumberSize: TextUnit @Composable get() = Type.titleMd
        val headerTitleSize: TextUnit @Composable get() = Type.titleLg
        /**
         * iconSize, cardPadding and rowGap are literals used only in this group.
         */
        val iconSize: Dp @Composable get() = ResponsiveUtils.fluidDp(38.dp, 42.dp, 46.dp)
        val cardPadding: Dp @Composable get() = ResponsiveUtils.fluidDp(12.dp, 14.dp, 16.dp)
        val rowGap: Dp @Composable get() = ResponsiveUtils.fluidDp(6.dp, 8.dp, 10.dp)

        // Category colors
        val CategoryFitness: Color = Color(0xFF3B82F6)
        /**
         * Colours are plain, non-composable values, so they can be read outside a composition and
         * do not change with isDark.
         */
        val CategoryNutrition: Color = Color(0xFF10B981)
        val CategoryWellness: Color = Color(0xFF8B5CF6)
        val CategoryHydration: Color = Color(0xFF06B6D4)
        val CategoryMedication: Color = Color(0xFFF59E0B)
    }

    /**
     * STATUS BADGE TOKENS
     * Compact status indicators.
     */
    object StatusBadge {
        val fontSizeSp: Float = 9f
        val paddingH: Dp = 6.dp
        val paddingV: Dp = 2.dp
        /**
         * The dot size and its gap to the text are fixed 5 dp and 4 dp.
         */
        val dotSize: Dp = 5.dp
        val dotGap: Dp = 4.dp
    }

    /**
     * NUTRITION SCREEN TOKENS
     * Specific sizing and colors for nutrition/diet tracking components.
     */
    object Nutrition {
        /**
         * Nutrition text sizes alias Type getters, so pillLabelSize follows Type.micro and the
         * others follow their Type entries.
         */
        val pillLabelSize: TextUnit @Composable get() = Type.micro
        val pillValueSize: TextUnit @Composable get() = Type.bodyMd
        val dishTitleSize: TextUnit @Composable get() = Type.titleMd
        val caloriesSize: TextUnit @Composable get() = Type.bodyLg
        val mealItemTitleSize: TextUnit @Composable get() = Type.bodyMd
        val mealItemMetaSize: TextUnit @Composable get() = Type.labelSm
        val gradeBadgeSize: TextUnit @Composable get() = Type.labelMd
        /**
         * The macro pill height and gap are literals used only in this group.
         */
        val macroPillHeight: Dp @Composable get() = ResponsiveUtils.fluidDp(40.dp, 44.dp, 48.dp)
        val macroPillGap: Dp @Composable get() = ResponsiveUtils.fluidDp(4.dp, 6.dp, 8.dp)

        // Macro colors
        val ColorProtein: Color = Color(0xFF38BDF8)
        /**
         * Macro colours are constants. ColorGrade holds the same value as Health.CategoryNutrition
         * but is a separate declaration, so the two can drift apart.
         */
        val ColorCarbs: Color = Color(0xFFFBBF24)
        val ColorFat: Color = Color(0xFFF472B6)
        val ColorFiber: Color = Color(0xFF34D399)
        val ColorGrade: Color = Color(0xFF10B981)
    }
}
