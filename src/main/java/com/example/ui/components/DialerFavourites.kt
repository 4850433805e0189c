/*
 * Renders favourite contacts for a dialer in two forms: a horizontal strip of tap-to-call tiles
 * and a single numbered speed-dial row. Both take the display name from the contact's name, or
 * from the formatted phone number when the name is blank. They split off the first name, compute
 * initials and a theme-dependent avatar style, and look up a cached contact photo keyed by the
 * phone number and a shared photo version. The avatar shows the photo when one is found and the
 * initials otherwise, and the Tron theme adds a gold ring. Click behaviour comes entirely from
 * caller-supplied lambdas; beyond remembered derived values, no state is held here.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.CallerAvatarHelper
import com.example.util.CallerNameHelper
import com.example.util.PhoneNumberNormalizer
import com.example.util.ProfilePhotoHelper

/** Sizing tokens shared by the strip, tiles and speed-dial rows. */
val FAVOURITE_TILE_MIN_TOUCH = 48.dp
/**
 * Both minimum-touch values are applied through heightIn, so tiles and rows never measure shorter
 * than 48dp even when their content is smaller.
 */
val FAVOURITE_ROW_MIN_TOUCH = 48.dp
/**
 * The tile width also bounds the first-name label below the avatar, which ellipsizes once the name
 * exceeds it.
 */
val FAVOURITE_TILE_WIDTH = 76.dp
val FAVOURITE_AVATAR_SIZE = 44.dp
/**
 * The position chip is a smaller circle than the 44dp avatar, so the row reads chip, then avatar,
 * then text.
 */
val FAVOURITE_POSITION_SIZE = 26.dp
/**
 * The strip reserves at least the tile width in height even before its items are measured.
 */
val FAVOURITE_STRIP_MIN_HEIGHT = 76.dp

/**
 * Horizontal speed-dial strip.
 *
 * Large, one-tap tiles with an initials / photo avatar. Keyed by phone so
 * reordering stays stable. Renders nothing when there are no favourites.
 */
@Composable
fun DialerFavouritesStrip(
    favourites: List<CallerEntity>,
    onCall: (CallerEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no LazyRow at all, so the "dialer_favourites_strip" test tag is absent
    // rather than empty when there are no favourites.
    if (favourites.isEmpty()) return

    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = FAVOURITE_STRIP_MIN_HEIGHT)
            .testTag("dialer_favourites_strip"),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A favourite with a blank phone gets a position-based key, e.g. index 2 becomes
        // "favourite_2", so that key follows the slot rather than the contact when the list is
        // reordered.
        itemsIndexed(
            items = favourites,
            key = { index, fav -> fav.phone.ifBlank { "favourite_$index" } },
        ) { _, favourite ->
            FavouriteTile(
                entity = favourite,
                onClick = { onCall(favourite) },
            )
        }
    }
}

/**
 * Draws one tap-to-call tile: a circular avatar above the contact's first name, with the whole
 * column as the click target.
 */
@Composable
private fun FavouriteTile(
    entity: CallerEntity,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // The Tron flag only decides the border; the other three flags feed the avatar colours.
    val tron = WhoCallerThemeStyle.isTron()
    val cyberpunk = WhoCallerThemeStyle.isCyberpunk()
    val gold = WhoCallerThemeStyle.isGold()
    val dark = WhoCallerThemeStyle.isDark()

    // A nameless favourite shows its formatted number, and the initials and first name below are
    // derived from that string too.
    val displayName = entity.name.ifBlank { PhoneNumberNormalizer.formatDisplay(entity.phone) }
    // Only the first part is used on the tile, and it is recomputed only when the display name
    // changes.
    val (firstName, _) = remember(displayName) {
        CallerNameHelper.splitFirstAndRestName(displayName)
    }
    val initials = remember(displayName) { CallerAvatarHelper.getInitials(displayName) }
    // The theme flags are remember keys, so a theme switch recolours the avatar instead of keeping
    // the style computed under the old theme.
    val avatarStyle = remember(displayName, cyberpunk, gold, dark) {
        CallerAvatarHelper.getThemedAvatarStyle(
            nameOrPhone = displayName,
            isCyberpunk = cyberpunk,
            isGold = gold,
            isDark = dark,
        )
    }
    // Reading the shared version state re-resolves the photo whenever a profile photo changes.
    val photoVersion by remember { ProfilePhotoHelper.photoUpdateVersion }
    // The lookup reruns when either the phone or the shared version changes; a null result makes
    // the avatar fall back to initials.
    val photo = remember(entity.phone, photoVersion) {
        ProfilePhotoHelper.getContactPhotoBitmapCached(context, entity.phone)
    }

    // The accessibility label names only the first part, e.g. "Call Ana" for "Ana Maria Lopez".
    Column(
        modifier = Modifier
            .width(FAVOURITE_TILE_WIDTH)
            .heightIn(min = FAVOURITE_TILE_MIN_TOUCH)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Call $firstName" }
            .testTag("dialer_favourite_tile"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping before the background makes the fill circular, and the optional Tron border is
        // drawn on the same circle.
        Box(
            modifier = Modifier
                .size(FAVOURITE_AVATAR_SIZE)
                .clip(CircleShape)
                .background(avatarStyle.backgroundColor)
                .then(
                    if (tron) Modifier.border(1.2.dp, TronGold, CircleShape) else Modifier,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Crop scaling fills the whole circle, so photos of any aspect ratio cover the avatar
            // without letterboxing.
            if (photo != null) {
                Image(
                    bitmap = photo.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    text = initials,
                    color = avatarStyle.contentColor,
                    fontSize = AppTokens.Type.bodyMd,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }
        }
        Spacer(modifier = Modifier.height(3.dp))
        // The label fills the tile width minus 2dp on each side and ellipsizes on one line, so
        // long first names never widen the tile.
        Text(
            text = firstName,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.labelSm,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One speed-dial row: a position chip, the contact's initials / photo avatar,
 * name and number.
 */
@Composable
fun DialerSpeedDialRow(
    position: Int,
    favourite: CallerEntity,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Theme flags are read on every composition here as in the tile, with Tron again affecting
    // only the avatar border.
    val context = LocalContext.current
    val tron = WhoCallerThemeStyle.isTron()
    val cyberpunk = WhoCallerThemeStyle.isCyberpunk()
    val gold = WhoCallerThemeStyle.isGold()
    val dark = WhoCallerThemeStyle.isDark()

    val displayName = favourite.name.ifBlank { PhoneNumberNormalizer.formatDisplay(favourite.phone) }
    // Unlike the tile, the row keeps the rest of the name so it can show the full name on its top
    // line.
    val (firstName, restName) = remember(displayName) {
        CallerNameHelper.splitFirstAndRestName(displayName)
    }
    val initials = remember(displayName) { CallerAvatarHelper.getInitials(displayName) }
    val avatarStyle = remember(displayName, cyberpunk, gold, dark) {
        CallerAvatarHelper.getThemedAvatarStyle(
            nameOrPhone = displayName,
            isCyberpunk = cyberpunk,
            isGold = gold,
            isDark = dark,
        )
    }
    // Reading the shared version state re-resolves the photo whenever a profile photo changes.
    val photoVersion by remember { ProfilePhotoHelper.photoUpdateVersion }
    val photo = remember(favourite.phone, photoVersion) {
        ProfilePhotoHelper.getContactPhotoBitmapCached(context, favourite.phone)
    }
    // The number line always shows the formatted phone, even when the name is blank and the top
    // line is derived from that same formatted number.
    val secondary = remember(favourite.phone) { PhoneNumberNormalizer.formatDisplay(favourite.phone) }
    // The two parts are rejoined with one space, e.g. "Ana" plus "Maria Lopez" gives "Ana Maria
    // Lopez", while a blank rest gives just "Ana".
    val fullName = remember(firstName, restName) {
        if (restName.isBlank()) firstName else "$firstName $restName"
    }

    // The caller's modifier is applied first, so its sizing and padding wrap the click area and
    // minimum height set here.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = FAVOURITE_ROW_MIN_TOUCH)
            .clickable(onClick = onSelect)
            .testTag("dialer_speed_dial_row"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chip shows whatever position the caller passes, with no range check or reindexing.
        Box(
            modifier = Modifier
                .size(FAVOURITE_POSITION_SIZE)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = position.toString(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = AppTokens.Type.labelSm,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The avatar matches the strip tile: photo if one was found, otherwise initials on the
        // themed background.
        Box(
            modifier = Modifier
                .size(FAVOURITE_AVATAR_SIZE)
                .clip(CircleShape)
                .background(avatarStyle.backgroundColor)
                .then(
                    if (tron) Modifier.border(1.2.dp, TronGold, CircleShape) else Modifier,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (photo != null) {
                Image(
                    bitmap = photo.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    text = initials,
                    color = avatarStyle.contentColor,
                    fontSize = AppTokens.Type.bodyMd,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Weight 1f gives the text column all remaining width, so long names and numbers ellipsize
        // instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = fullName,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.labelLg,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The secondary line uses the variant colour and smaller type so the name stays the
            // primary line.
            Text(
                text = secondary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.labelSm,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
