/*
 * Holds the fixed labels, leading icons and button contents of an organization profile form and
 * its deactivation confirmation as ready-built composable lambdas. Each field is created once,
 * when the object initializes, so every recomposition and every caller gets the same instance
 * rather than a new lambda. The two-argument lambdas fill plain content slots such as labels,
 * icons and titles. The three-argument ones take a RowScope and fit row-shaped slots like button
 * bodies. None of them reads any state except the current MaterialTheme, so they can be placed
 * anywhere inside a themed composition, with no setup and no required call order.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Web
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the business organization profile dialog.
internal object ComposableSingletonsBusinessOrgProfileDialogKt {
    /**
     * Each field wraps its content with composableLambdaInstance, passing its own distinct integer
     * key and false as the second argument; the cast exposes the result as a plain function type.
     */
    internal val closeIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1759247278, false,
        @Composable {
            // Unlike the field icons, this icon has a content description, so screen readers
            // announce it. Its tint is read from MaterialTheme during composition, so it follows
            // theme changes.
            TronIcon(
                icon = Icons.Default.Close,
                contentDescription = "Close",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }) as Function2<Composer, Int, Unit>

    internal val companyNameLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -746508893, false,
        @Composable {
            // Only this label carries an asterisk, marking the company name as the one field shown
            // as required.
            Text(text = "Company / Organization Name *")
        }) as Function2<Composer, Int, Unit>

    internal val businessIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        826192421, false,
        @Composable {
            // A decorative leading icon at 18 dp with a null description, so accessibility
            // services skip it and the field's label speaks for it; the other field icons below
            // follow the same pattern.
            TronIcon(
                icon = Icons.Default.Business,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }) as Function2<Composer, Int, Unit>

    internal val managerNameLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -269516084, false,
        @Composable {
            // Pairs with personIcon as the label and leading icon of the same field.
            Text(text = "Manager / Owner Name")
        }) as Function2<Composer, Int, Unit>

    internal val personIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -732041522, false,
        @Composable {
            TronIcon(
                icon = Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }) as Function2<Composer, Int, Unit>

    internal val workPhoneLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        143390123, false,
        @Composable {
            // Pairs with phoneIcon.
            Text(text = "Work Phone Number")
        }) as Function2<Composer, Int, Unit>

    internal val phoneIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -319135315, false,
        @Composable {
            TronIcon(
                icon = Icons.Default.Phone,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }) as Function2<Composer, Int, Unit>

    internal val workEmailLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        556296330, false,
        @Composable {
            // Pairs with emailIcon.
            Text(text = "Official Work Email")
        }) as Function2<Composer, Int, Unit>

    internal val emailIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        93770892, false,
        @Composable {
            TronIcon(
                icon = Icons.Default.Email,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }) as Function2<Composer, Int, Unit>

    internal val workIndustryLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        969202537, false,
        @Composable {
            // No leading icon is defined here for the industry field, unlike its neighbours.
            Text(text = "Work Industry / Category")
        }) as Function2<Composer, Int, Unit>

    internal val workAddressLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1382108744, false,
        @Composable {
            // Pairs with locationIcon.
            Text(text = "Registered Work Address")
        }) as Function2<Composer, Int, Unit>

    internal val locationIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        919583306, false,
        @Composable {
            TronIcon(
                icon = Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }) as Function2<Composer, Int, Unit>

    internal val websiteLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1795014951, false,
        @Composable {
            // The example URL is part of the label text itself, so it stays visible whenever the
            // label is shown.
            Text(text = "Website (e.g. https://example.com)")
        }) as Function2<Composer, Int, Unit>

    internal val webIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1332489513, false,
        @Composable {
            TronIcon(
                icon = Icons.Default.Web,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }) as Function2<Composer, Int, Unit>

    internal val gstinLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2087046138, false,
        @Composable {
            // Like the industry label, this one has no matching icon in this object.
            Text(text = "GSTIN / Tax Registration Number")
        }) as Function2<Composer, Int, Unit>

    internal val scheduleLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1674139931, false,
        @Composable {
            // Pairs with scheduleIcon.
            Text(text = "Working Hours / Schedule")
        }) as Function2<Composer, Int, Unit>

    internal val scheduleIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2136665369, false,
        @Composable {
            TronIcon(
                icon = Icons.Default.Schedule,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * Row-scoped body for a compact button: a 16 dp icon, a spacer and 12 sp text. The icon is
     * smaller than the 18 dp field icons so it suits a small action. The RowScope receiver is
     * unused; it exists only so the lambda fits a row-shaped content slot.
     */
    internal val deactivateButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1057268043, false,
        @Composable { _: RowScope ->
            TronIcon(
                icon = Icons.Default.DeleteOutline,
                contentDescription = "Deactivate",
                modifier = Modifier.size(16.dp)
            )
            // Row places children edge to edge, so without this 4 dp spacer the icon and the text
            // would touch.
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Reset",
                fontSize = 12.sp
            )
        }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Title of the confirmation step for deactivation, used together with deactivateDescription
     * and the two button bodies that follow.
     */
    internal val deactivateTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1337339086, false,
        @Composable {
            Text(text = "Deactivate Organization?")
        }) as Function2<Composer, Int, Unit>

    internal val deactivateDescription: Function2<Composer, Int, Unit> = composableLambdaInstance(
        375713871, false,
        @Composable {
            // The full consequence of confirming is spelled out here, so it is the text to keep in
            // step with what deactivation actually does.
            Text(text = "This will clear your registered business profile and revert your workspace back to Solo CRM mode. Team members will no longer link to this profile.")
        }) as Function2<Composer, Int, Unit>

    /**
     * The theme's error colour and bold weight set the confirming action apart from Cancel, which
     * uses the default text style.
     */
    internal val confirmDeactivateContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        825993159, false,
        @Composable { _: RowScope ->
            Text(
                text = "Yes, Deactivate",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold
            )
        }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The dismissing counterpart to confirmDeactivateContent, with the default style and the same
     * unused RowScope receiver.
     */
    internal val cancelButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1097257271, false,
        @Composable { _: RowScope ->
            Text(text = "Cancel")
        }) as Function3<RowScope, Composer, Int, Unit>
}
