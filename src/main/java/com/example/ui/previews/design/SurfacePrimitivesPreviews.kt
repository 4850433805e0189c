/*
 * Renders each shared surface primitive of the design package on its own in the IDE preview pane,
 * with one @Preview function per component. Every function wraps its content in PreviewTheme so
 * theme colours and typography resolve the same way they would on screen. Each function then
 * passes fixed sample arguments and empty click or refresh handlers, since previews run without
 * real state or navigation. Most components sit inside a Box padded by Dimens.s16 so their outer
 * edges are not flush with the preview frame. The functions share no state and can be rendered in
 * any order.
 */
package com.example.ui.previews.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.data.model.PhoneCommentEntity
import com.example.ui.previews.PreviewTheme
import com.example.ui.components.ActivePill
import com.example.ui.components.AppPill
import com.example.ui.components.ComingSoonPill
import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.GlassmorphicPill
import com.example.ui.components.GradientPrimaryButton
import com.example.ui.components.LabelChip
import com.example.ui.components.LiveScrollingReviewsTicker
import com.example.ui.components.PillTone
import com.example.ui.components.PremiumAvatar
import com.example.ui.components.PremiumCard
import com.example.ui.components.PullToRefreshLayout
import com.example.ui.components.SectionHeader
import com.example.ui.components.StatusPill
import com.example.ui.components.TronEnergyCapsule
import com.example.ui.components.TronFeaturePill
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.BlueLight
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.PillSuccessLight
import com.example.ui.theme.PillSuccessTextLight
import com.example.ui.theme.SurfaceDark
import com.example.ui.theme.TronGold

/** Sample data for the live ticker preview. */
/** The fixed spacing and corner sizes these previews lay their samples out with. */
private object Dimens {
    val s8 = 8.dp
    val s12 = 12.dp
    val s16 = 16.dp
    val r16 = 16.dp
}

private val sampleReviews = listOf(
    PhoneCommentEntity(1, "+919876543210", 4.5f, "Called about a parcel, friendly and to the point.", "Sample Reviewer", 1763516400000L, true),
    PhoneCommentEntity(2, "+919876543210", 3.0f, "Number belongs to the office reception, not a person.", "Sample Reviewer", 1763512800000L, false)
)

@Preview(name = "SurfacePremiumCard", showBackground = true)
@Composable
fun SurfacePremiumCardPreview() = PreviewTheme {
    // The card takes BlueLight as its fill in place of the theme surface.
    PremiumCard(color = BlueLight) {
        // A tonal interior so the card's glow and gradient edge read clearly on the scene.
        Box(
            modifier = Modifier
                .padding(Dimens.s12)
                .clip(RoundedCornerShape(Dimens.r16))
                .background(IndigoLight)
                .padding(Dimens.s16),
        ) {
            // Bold titleMedium in white is set explicitly rather than inherited, so the label
            // looks the same whatever the theme's default content colour is.
            Text(
                text = "Premium Card",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                color = Color.White,
            )
        }
    }
}

@Preview(name = "SurfaceGlassmorphicCard", showBackground = true)
@Composable
fun SurfaceGlassmorphicCardPreview() = PreviewTheme {
    // Opaque backdrop so the frosted top-highlight and soft center glow are visible.
    Box(
        modifier = Modifier
            .size(width = 240.dp, height = 140.dp)
            .clip(RoundedCornerShape(Dimens.r16))
            .background(SurfaceDark),
    ) {
        // The card sits inside the fixed 240 by 140 dp backdrop, so the Box's constraints bound
        // its size in this preview.
        GlassmorphicCard(color = BlueLight) {
            // Padding is applied to the Text itself, so the spacing around the label here comes
            // from the content rather than from the card.
            Text(
                text = "Glassmorphic",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                color = Color.White,
                modifier = Modifier.padding(Dimens.s16),
            )
        }
    }
}

@Preview(name = "SurfaceSectionHeader", showBackground = true)
@Composable
fun SurfaceSectionHeaderPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        // action is a composable slot, and reusing PremiumAvatar at 24 dp shows the header with a
        // small avatar beside its title.
        SectionHeader(
            title = "Section Title",
            action = { PremiumAvatar(name = "S", size = 24.dp) },
        )
    }
}

@Preview(name = "SurfacePremiumAvatar", showBackground = true)
@Composable
fun SurfacePremiumAvatarPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        // A one-letter initial at 48 dp shows the avatar at twice the 24 dp size used in the
        // section header preview.
        PremiumAvatar(name = "A", size = 48.dp)
    }
}

@Preview(name = "SurfaceStatusPill", showBackground = true)
@Composable
fun SurfaceStatusPillPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        // The success pill colours match the "COMPLETED" text it shows.
        StatusPill(text = "COMPLETED", background = PillSuccessLight, contentColor = PillSuccessTextLight)
    }
}

@Preview(name = "SurfaceAppPill", showBackground = true)
@Composable
fun SurfaceAppPillPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        AppPill(
            label = "Sample App",
            tone = PillTone.Info,
            vector = Icons.Default.Apps,
        )
    }
}

@Preview(name = "SurfaceActiveAndComingSoonPill", showBackground = true)
@Composable
fun SurfaceActiveAndComingSoonPillPreview() = PreviewTheme {
    // spacedBy(Dimens.s8) puts a fixed gap between the two pills so both variants can be compared
    // side by side.
    Row(
        modifier = Modifier.padding(Dimens.s16),
        horizontalArrangement = Arrangement.spacedBy(Dimens.s8),
    ) {
        ActivePill(text = "Active")
        // Called with no arguments, so this pill renders entirely from its default parameters.
        ComingSoonPill()
    }
}

@Preview(name = "SurfaceGradientPrimaryButton", showBackground = true)
@Composable
fun SurfaceGradientPrimaryButtonPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16), contentAlignment = Alignment.Center) {
        // The icon is drawn without a description because the button's text already names the
        // action.
        GradientPrimaryButton(
            label = "Primary",
            onClick = {},
            icon = Icons.Default.ArrowForward,
        )
    }
}

@Preview(name = "SurfaceLabelChip", showBackground = true)
@Composable
fun SurfaceLabelChipPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        // The text is passed already in upper case, so the chip shows it exactly as written.
        LabelChip(label = "LABEL", colorHex = "#0071E3")
    }
}

@Preview(name = "SurfaceGlassmorphicPill", showBackground = true)
@Composable
fun SurfaceGlassmorphicPillPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        GlassmorphicPill(
            text = "Glassmorphic",
        )
    }
}

@Preview(name = "SurfaceTronIcon", showBackground = true)
@Composable
fun SurfaceTronIconPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        // contentDescription "Shield" gives this icon an accessibility label, unlike the
        // decorative icon in the button preview.
        TronIcon(icon = Icons.Default.Security, contentDescription = "Shield")
    }
}

@Preview(name = "SurfaceTronEnergyCapsule", showBackground = true)
@Composable
fun SurfaceTronEnergyCapsulePreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        // Only the glyph and its label are passed, so every other capsule parameter keeps its
        // default.
        TronEnergyCapsule(onClick = {}, imageVector = Icons.Default.Security, contentDescription = "Energy")
    }
}

@Preview(name = "SurfaceTronFeaturePill", showBackground = true)
@Composable
fun SurfaceTronFeaturePillPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        TronFeaturePill(label = "Feature", icon = Icons.Default.Apps, onClick = {})
    }
}

@Preview(name = "SurfaceTronNeon", showBackground = true)
@Composable
fun SurfaceTronNeonPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16), contentAlignment = Alignment.Center) {
        // Centre alignment inside the padded Box keeps the neon text in the middle of the frame.
        TronNeonText(text = "Neon", color = TronGold, style = MaterialTheme.typography.titleLarge)
    }
}

@Preview(name = "SurfacePullToRefreshLayout", showBackground = true)
@Composable
fun SurfacePullToRefreshLayoutPreview() = PreviewTheme {
    // With isRefreshing false, the layout is shown at rest. The callback is a no-op, so pulling in
    // the preview triggers no work.
    PullToRefreshLayout(
        isRefreshing = false,
        onRefresh = {},
    ) {
        // The white Text stands in for the scrollable content that the layout wraps.
        Text(
            text = "Content",
            modifier = Modifier.padding(Dimens.s16),
            color = Color.White,
        )
    }
}

@Preview(name = "SurfaceLiveScrollingReviewsTicker", showBackground = true)
@Composable
fun SurfaceLiveScrollingReviewsTickerPreview() = PreviewTheme {
    Box(modifier = Modifier.padding(Dimens.s16)) {
        // Empty-state variant.
        LiveScrollingReviewsTicker(comments = emptyList(), onOpenReviews = {})
    }
}
