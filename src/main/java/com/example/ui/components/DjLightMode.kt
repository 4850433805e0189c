/*
 * Four light modes, each pairing a display title with an emoji icon.
 */
package com.example.ui.components

enum class DjLightMode(val title: String, val icon: String) {
    DISCO_NEON("Disco Neon", "🌈"),
    STROBE_RAVE("Strobe Rave", "⚡"),
    POLICE_BEACON("Police Siren", "🚨"),
    LASER_GLOW("Laser Glow", "✨");
}
