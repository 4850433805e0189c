package com.example.ui.screens

import android.content.Context

import com.example.util.SimManagerHelper

/** Whether this device has a second SIM. */
private suspend fun deviceHasSim2(context: Context): Boolean = SimManagerHelper.hasSim2(context)
