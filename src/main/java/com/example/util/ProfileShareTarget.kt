/*
 * Pairs a share kind constant with its URL; the chooser's URL is empty.
 */
package com.example.util

data class ProfileShareTarget(val kind: String, val url: String)
