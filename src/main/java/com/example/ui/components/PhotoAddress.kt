package com.example.ui.components

import android.net.Uri

/** Where a saved photo lives, tagged with the version it belongs to. */
internal class PhotoAddress(val version: Long, val address: Uri?)
