package com.example.util

/** A country with its display name, flag and dial code. */
data class CountryCodeInfo(val code: String, val name: String, val flag: String, val dialCode: String)
