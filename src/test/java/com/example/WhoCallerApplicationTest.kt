/*
 * The app's crash handler: whatever ends a thread is written down and then passed on to the handler
 * that was there before, so the process ends and restarts as Android would have it.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhoCallerApplicationTest {
    @Test
    fun aCancellationThatEndsAThreadIsPassedOnToTheEarlierHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
            ApplicationProvider.getApplicationContext<WhoCallerApplication>().onCreate()
            val cancelled = CancellationException("the work was cancelled")

            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), cancelled)

            assertEquals(listOf<Throwable>(cancelled), passedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
