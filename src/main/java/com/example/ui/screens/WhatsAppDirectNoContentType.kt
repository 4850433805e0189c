/*
 * Provides a content type function that returns null for every item.
 */
package com.example.ui.screens

val WhatsAppDirectNoContentType: (Any?) -> Nothing? = { null }
