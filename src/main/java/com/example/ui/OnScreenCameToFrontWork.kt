/*
 * Holds a suspending block and runs it each time execute is awaited.
 */
package com.example.ui

internal class OnScreenCameToFrontWork(
    private val work: suspend () -> Unit
) {

    suspend fun execute() {
        work()
    }
}
