/*
 * Defines four fixed constants, RINGING, ACTIVE, DISCONNECTED and HIDDEN, with no behaviour.
 */
package com.example

enum class CallShareTarget { RINGING, ACTIVE, DISCONNECTED, HIDDEN }
