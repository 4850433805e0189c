package com.example.ui.components

import android.content.Context
import com.example.util.WhatsAppLocationShare

// Live presence check of WhatsApp Business.
private fun isWhatsAppBusinessInstalled(context: Context): Boolean =
    WhatsAppLocationShare.isWhatsAppBusinessInstalled(context)
