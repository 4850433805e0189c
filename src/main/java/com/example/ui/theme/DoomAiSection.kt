/*
 * These are the keys of THE_FAMILY, so any new constant needs a matching entry in that map.
 */
package com.example.ui.theme

/** Every screen that owns a voice. Each maps to exactly one family hue. */
enum class DoomAiSection {
    HEADLINE, VOLUME, TIMING, CALLERS, CHANNELS, BUSINESS, SPAM, BLOCKED, OUTCOME, TREND
}
