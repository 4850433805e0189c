package com.example.ui.screens

import android.content.Context
import com.example.util.TemplateShareHelper

// Looks up the targets a template can be shared to.
private suspend fun findShareTargets(context: Context) = TemplateShareHelper.availableTargets(context)
