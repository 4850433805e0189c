package com.example.ui.components

import android.content.Context
import com.example.util.WhatsAppLocationShare

// Live presence check of WhatsApp.
private fun isWhatsAppInstalled(context: Context): Boolean =
    WhatsAppLocationShare.isWhatsAppInstalled(context)
