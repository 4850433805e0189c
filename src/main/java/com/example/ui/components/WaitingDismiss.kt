package com.example.ui.components

import kotlinx.coroutines.Job

/** Holds a coroutine job handle so it can be cancelled later. */
private class WaitingDismiss { var job: Job? = null }
