/*
 * Names four fixed outcomes; the values carry no data or behaviour.
 */
package com.example.ui.screens

enum class SocialVisibilityOutcome { CONFIRMED, REFUSED, UNKNOWN, NOT_PUBLISHED }
