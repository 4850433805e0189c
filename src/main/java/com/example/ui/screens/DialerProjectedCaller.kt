package com.example.ui.screens

import androidx.compose.runtime.Immutable

/** A dialer row projected as pure data; [phone] is the number to dial. */
@Immutable
private data class DialerProjectedCaller(val phone: String)
