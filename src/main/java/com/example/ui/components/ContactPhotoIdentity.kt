/*
 * Pairs a key with a shown number; equality compares both fields.
 */
package com.example.ui.components

data class ContactPhotoIdentity(val key: String, val shownNumber: String)
