package com.example.ui

import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity

/// One call-log entry with its normalised phone number, its last ten digits and its matched caller, when
/// one was found.
internal class ResolvedCallLog(
    val log: CallLogEntity,
    val normPhone: String,
    val last10Digits: String?,
    val mapCaller: CallerEntity?
)
