/*
 * Declares MAX_REMEMBERED_PEOPLE as one shared package-level limit.
 */
package com.example.util

const val MAX_REMEMBERED_PEOPLE = 512
