/*
 * Supplies fixed icon lambdas for the social web screen's back, reload and logout actions, plus
 * the text labels for buttons that confirm or cancel ending a session. Each one is a top-level
 * val, so every use shares one lambda instance.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.example.ui.components.TronIcon

private val backIcon: @Composable () -> Unit = {
                TronIcon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }

/**
 * The tint is a fixed ARGB color rather than a theme color, so unlike the back and logout icons it
 * does not follow the color scheme.
 */
internal val reloadIcon: @Composable () -> Unit = {
                TronIcon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Reload",
                    tint = Color(0xFF25D366)
                )
            }

/**
 * The theme's error color marks ending the session as destructive.
 */
internal val terminateSessionIcon: @Composable () -> Unit = {
                TronIcon(
                    imageVector = Icons.AutoMirrored.Filled.Logout,
                    contentDescription = "Terminate Session",
                    tint = MaterialTheme.colorScheme.error
                )
            }

/**
 * The RowScope receiver matches a button content slot, so this label and the cancel label below
 * can be passed directly as button content.
 */
internal val terminateLabel: @Composable RowScope.() -> Unit = { Text("Terminate & Logout") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
