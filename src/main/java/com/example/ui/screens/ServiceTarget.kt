/*
 * Groups a URL with its label, type and edge strings as one value.
 */
package com.example.ui.screens

internal data class ServiceTarget(val url: String, val label: String, val type: String, val edge: String)
