/*
 * An error that names a request's URL is logged without the secrets it carries: the food
 * model's API key in the query, a bearer token and a bare Google API key are masked, and the
 * rest of the message stays readable.
 */
package com.example.util

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test

class SecretHiderTest {
    @Test
    fun keysAndTokensAreMaskedInTheLoggedError() {
        val error = IOException(
            "POST https://generativelanguage.googleapis.com/v1beta/models/m:generateContent?key=AIzaSyA1b2C3d4E5f6G7h8&alt=json " +
                "failed with Authorization: Bearer eyJhbGciOi.xyz and AIzaSyZZZZZZZZZZZZZZ"
        )
        assertEquals(
            "IOException: POST https://generativelanguage.googleapis.com/v1beta/models/m:generateContent?key=***&alt=json " +
                "failed with Authorization: Bearer *** and ***",
            SecretHider.describe(error),
        )
        assertEquals("IOException", SecretHider.describe(IOException()))
    }
}
