/*
 * Supplies a content-type lambda that returns null for every item.
 */
package com.example.ui.screens

internal val contactsScreenDefaultContentType: (Any?) -> Nothing? = { null }
