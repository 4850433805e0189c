/*
 * Holds fixed composable lambdas that the sign-in and onboarding screens pass into slots: icons,
 * field labels, placeholders and button contents. Each is a top-level internal val, so its lambda
 * is created once and every caller shares that same instance across recompositions. None of them
 * takes parameters or keeps state. Colors are read from MaterialTheme when the lambda composes, so
 * they follow whatever theme surrounds the call site. Button contents take a RowScope receiver so
 * they fit button slots that lay out children in a row, and their text sizes go through fluid
 * instead of being given directly.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon
import com.example.ui.theme.fluid

private val backIcon: @Composable () -> Unit = {
    TronIcon(icon = Icons.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.onSurface)
}

/**
 * Tinted onSurfaceVariant, unlike backIcon, which uses onSurface.
 */
internal val closeIcon: @Composable () -> Unit = {
    TronIcon(icon = Icons.Filled.Close, contentDescription = "Close", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * No contentDescription, so accessibility services get no label from this icon, and no tint is
 * passed, so TronIcon's default parameter decides its color.
 */
internal val phoneIcon: @Composable () -> Unit = {
    TronIcon(icon = Icons.Filled.PhoneAndroid, contentDescription = null)
}

internal val phoneAlreadyLinkedText: @Composable () -> Unit = {
    Text("This phone is already linked")
}

internal val notNowButtonContent: @Composable RowScope.() -> Unit = {
    Text("Not now")
}

internal val numberOnThisPhoneLabel: @Composable () -> Unit = {
    Text("Number on this phone")
}

/**
 * Lays out the icon, an 8 dp gap and then the label in that order inside the row. The 18 dp icon
 * and SemiBold onSurface text set it apart from simSignInButtonContent.
 */
internal val emailSignInButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Filled.Email,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Sign In with Email & Password",
        fontSize = fluid(13.sp),
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface
    )
}

internal val registeredEmailLabel: @Composable () -> Unit = {
    Text("Registered Email Address")
}

internal val registeredEmailPlaceholder: @Composable () -> Unit = {
    Text("name@example.com")
}

/**
 * Leading icons for text fields are all fixed at 20 dp, the same as passwordLeadingIcon,
 * fullNameLeadingIcon and emailAddressLeadingIcon.
 */
internal val registeredEmailLeadingIcon: @Composable () -> Unit = {
    TronIcon(icon = Icons.Filled.Email, contentDescription = null, modifier = Modifier.size(20.dp))
}

internal val passwordLabel: @Composable () -> Unit = {
    Text("Password")
}

internal val passwordPlaceholder: @Composable () -> Unit = {
    Text("Enter your account password")
}

internal val passwordLeadingIcon: @Composable () -> Unit = {
    TronIcon(icon = Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(20.dp))
}

internal val forgotPasswordButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Forgot Password?",
        fontSize = fluid(12.sp),
        color = MaterialTheme.colorScheme.primary
    )
}

/**
 * Same shape as emailSignInButtonContent but smaller: a 16 dp icon, a 6 dp gap and no weight
 * override. Both the icon and the text use the primary color.
 */
internal val simSignInButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        icon = Icons.Filled.PhoneAndroid,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.primary
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "Sign In using your SIM instead",
        fontSize = fluid(13.sp),
        color = MaterialTheme.colorScheme.primary
    )
}

internal val passwordOrPinLabel: @Composable () -> Unit = {
    Text("Password or Security PIN")
}

/**
 * Same content as registrationUseAnotherSimButtonContent but a separate instance, so editing one
 * leaves the other screen's button unchanged.
 */
internal val pinUseAnotherSimButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Use another SIM on this phone",
        fontSize = fluid(12.sp),
        color = MaterialTheme.colorScheme.primary
    )
}

/**
 * The asterisk exists only in the label text; nothing here requires the field to be filled.
 */
internal val fullNameLabel: @Composable () -> Unit = {
    Text("Your Full Name *")
}

internal val fullNamePlaceholder: @Composable () -> Unit = {
    Text("e.g. Rahul Sharma")
}

internal val fullNameLeadingIcon: @Composable () -> Unit = {
    TronIcon(icon = Icons.Filled.AccountCircle, contentDescription = null, modifier = Modifier.size(20.dp))
}

internal val emailAddressLabel: @Composable () -> Unit = {
    Text("Your Email Address *")
}

internal val emailAddressPlaceholder: @Composable () -> Unit = {
    Text("e.g. rahul@example.com")
}

internal val emailAddressLeadingIcon: @Composable () -> Unit = {
    TronIcon(icon = Icons.Filled.Email, contentDescription = null, modifier = Modifier.size(20.dp))
}

internal val registrationUseAnotherSimButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Use another SIM on this phone",
        fontSize = fluid(12.sp),
        color = MaterialTheme.colorScheme.primary
    )
}
