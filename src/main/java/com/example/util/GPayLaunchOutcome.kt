/*
 * Outcome values OPENED and NOT_INSTALLED for a single launch attempt.
 */
package com.example.util

enum class GPayLaunchOutcome { OPENED, NOT_INSTALLED }
