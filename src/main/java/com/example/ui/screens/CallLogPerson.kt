package com.example.ui.screens

import com.example.data.model.CallLogEntity

/**
 * One person in the call history, with their calls.
 *
 * @property groupKey The key the calls were grouped by.
 * @property latest The call to show.
 */
internal class CallLogPerson(
    val groupKey: String,
    val latest: CallLogEntity,
    val sortedLogs: List<CallLogEntity>,
    val norm: String,
    val namesInLogs: List<String>,
    val fallbackName: String
)
