/*
 * A key function that yields null for every folder, null included.
 */
package com.example.ui.screens

private object NullItemKey : (DriveNumberFolder?) -> Any? {
    override fun invoke(p1: DriveNumberFolder?): Any? = null
}
