package com.example.util

import java.io.IOException

/**
 * Internal: the catalogue could not produce a usable snapshot.
 */
internal class CatalogueUnavailableException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
