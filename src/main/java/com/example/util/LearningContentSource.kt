package com.example.util

/**
 * Where the learning documents on screen came from.
 */
enum class LearningContentSource {

    /** Nothing is available. */
    NONE,

    /** The copy fetched from the website. */
    WEBSITE,

    /** The last copy saved on this phone. */
    SAVED_COPY,
}
