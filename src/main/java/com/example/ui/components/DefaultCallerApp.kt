/*
 * Pairs an app's package name with its label and a boolean flag.
 */
package com.example.ui.components

data class DefaultCallerApp(
    val packageName: String,
    val label: String,
    val isWhoCaller: Boolean
)
