/*
 * Declares a file-private string constant that nothing outside this file can reference.
 */
package com.example.util

private const val LOOP_TAG = "HologramLoop"
