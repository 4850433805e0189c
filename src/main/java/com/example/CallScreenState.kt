/*
 * The three phases the call screen can be in.
 */
package com.example

enum class CallScreenState {
    RINGING,
    ACTIVE,
    DISCONNECTED
}
