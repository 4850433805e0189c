package com.example.ui.screens

/** Bounds of the two header boxes. */
data class ContactsOverlayBoxes(
    /** The mic box. */
    val mic: ContactsOverlayRect,
    /** The "add to contacts" box. */
    val addContact: ContactsOverlayRect,
    val micHasRoom: Boolean
)
