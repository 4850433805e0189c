/*
 * Lists the four kinds of call that a call history entry records.
 */
package com.example.data.model

enum class CallType {
    INCOMING, OUTGOING, MISSED, BLOCKED
}
