/*
 * Where location access stands for "Send Location", as decideLocationSharePermission reads it from
 * the two grant results and whether the system would let the app ask again.
 */
package com.example.ui.components

enum class LocationSharePermission {
    GRANTED_FINE,
    GRANTED_COARSE,
    DENIED,
    DENIED_PERMANENTLY,
}
