/*
 * The writing systems the voice assistant tells apart in mixed-script text, plus the neutral
 * classes (digits, marks, blanks) that take the script of the text around them.
 */
package com.example.util

enum class VenomScript {
    LATIN,
    DEVANAGARI,
    BENGALI,
    PUNJABI,
    GUJARATI,
    ORIYA,
    TAMIL,
    TELUGU,
    KANNADA,
    MALAYALAM,
    ARABIC,
    HEBREW,
    KOREAN,
    CJK,
    THAI,
    DIGITS,
    MARK,
    BLANK,
}
