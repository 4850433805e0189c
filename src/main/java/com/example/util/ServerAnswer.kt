/*
 * What the licence server last said about this install; stored by name in the licence prefs.
 */
package com.example.util

enum class ServerAnswer {
    NOT_ASKED,
    CONFIRMED,
    REFUSED,
    UNREACHABLE,
}
