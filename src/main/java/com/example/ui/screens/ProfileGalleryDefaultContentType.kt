/*
 * A content-type function that returns null for any item.
 */
package com.example.ui.screens

val ProfileGalleryDefaultContentType = { _: Any? -> null }
