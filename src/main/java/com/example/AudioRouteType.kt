/*
 * Lists the four route kinds that an AudioRouteInfo can carry.
 */
package com.example

enum class AudioRouteType { EARPIECE, SPEAKER, WIRED_HEADSET, BLUETOOTH }
