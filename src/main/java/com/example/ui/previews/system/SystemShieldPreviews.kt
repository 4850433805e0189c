/*
 * Defines IDE preview entry points, each rendering one screen lambda inside PreviewTheme with a
 * background.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme

// ============================================================================================
// SYSTEM & SHIELD INTERFACES — PREVIEW ANNOTATIONS
// ============================================================================================

@Preview(name = "Spam Shield Screen", showBackground = true)
@Composable
fun SpamShieldScreenPreview() = PreviewTheme { ComposableSingletonsSystemShieldPreviewsKt.spamShieldScreen() }

/**
 * The expression body passes the screen lambda call to PreviewTheme as its content, so the screen
 * only renders inside that theme.
 */
@Preview(name = "Master Admin Portal Screen", showBackground = true)
@Composable
fun MasterAdminPortalScreenPreview() = PreviewTheme { ComposableSingletonsSystemShieldPreviewsKt.masterAdminPortalScreen() }
