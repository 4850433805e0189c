/*
 * Files each call under one CallLogBucket, and answers which calls belong under a given bucket.
 * There are three routes to a bucket: from a call's kind (read by CallLogOrdering from its type
 * and duration), from the first CallFilter chip that matches, or from a device call-log type.
 * countsByBucket, callsUnderBucket and countUnder all go through the chip route. Only the
 * four-argument belongsTo uses the duration-aware route. The two routes are separate and share no
 * state.
 */
package com.example.ui.screens

import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.ui.CallFilter
import com.example.util.CallLogLoadingPlan
import com.example.util.CallLogOrdering
import com.example.util.CallLogUtils

/**
 * The call log's buckets, and which bucket a call belongs to.
 */
internal object CallLogBuckets {

    /**
     * The bucket a call is filed under, by its kind as [CallLogOrdering.kindOf] reads it
     * from the type and the duration. Spam comes first.
     */
    fun bucketOf(callType: CallType, durationSeconds: Int, isSpam: Boolean): CallLogBucket =
        if (CallLogUtils.isSpamCall(callType, isSpam)) CallLogBucket.SPAM
        else when (CallLogOrdering.kindOf(callType, durationSeconds)) {
            // This when has no else branch, so it must cover every CallType value; adding a
            // CallType constant stops compilation until it is mapped here.
            CallType.MISSED -> CallLogBucket.MISSED
            CallType.INCOMING -> CallLogBucket.INCOMING
            CallType.OUTGOING -> CallLogBucket.OUTGOING
            // A blocked kind is filed under SPAM even when isSpam is false.
            CallType.BLOCKED -> CallLogBucket.SPAM
        }

    /**
     * The bucket of the first chip that matches the call's type and spam flag, or
     * `ALL` when none does.
     */
    fun bucketOf(callType: CallType, isSpam: Boolean): CallLogBucket = when {
        // The first matching chip wins, so the order of checks decides ties; for example, a missed
        // call flagged as spam lands in SPAM, not MISSED.
        CallFilter.SPAM.matches(callType, isSpam) -> CallLogBucket.SPAM
        CallFilter.MISSED.matches(callType, isSpam) -> CallLogBucket.MISSED
        CallFilter.INCOMING.matches(callType, isSpam) -> CallLogBucket.INCOMING
        // When no chip matches, the call falls to ALL. In countsByBucket, the ALL count therefore
        // holds only these unmatched calls, not every call.
        CallFilter.OUTGOING.matches(callType, isSpam) -> CallLogBucket.OUTGOING
        else -> CallLogBucket.ALL
    }

    /**
     * Maps each chip one-to-one onto the bucket of the same name. The exhaustive when forces a new
     * chip to be mapped here.
     */
    fun bucketOf(chip: CallFilter): CallLogBucket = when (chip) {
        CallFilter.ALL -> CallLogBucket.ALL
        CallFilter.MISSED -> CallLogBucket.MISSED
        CallFilter.INCOMING -> CallLogBucket.INCOMING
        CallFilter.OUTGOING -> CallLogBucket.OUTGOING
        CallFilter.SPAM -> CallLogBucket.SPAM
    }

    /** The bucket of a device call-log type, taken as not spam. */
    fun bucketOfDeviceType(deviceType: Int): CallLogBucket =
        bucketOf(CallLogLoadingPlan.callTypeFor(deviceType), isSpam = false)

    /** The bucket of a device call-log row, by its device type and its duration. */
    fun bucketOfDeviceType(deviceType: Int, durationSeconds: Int): CallLogBucket =
        when (CallLogOrdering.kindOfDeviceCall(deviceType, durationSeconds)) {
            // This mirrors the duration-aware bucketOf, but the kind comes from the raw device
            // type through kindOfDeviceCall, with no spam flag.
            CallType.MISSED -> CallLogBucket.MISSED
            CallType.INCOMING -> CallLogBucket.INCOMING
            CallType.OUTGOING -> CallLogBucket.OUTGOING
            CallType.BLOCKED -> CallLogBucket.SPAM
        }

    /** Whether a call of [callType] belongs under [bucket], by the bucket's chip. */
    fun belongsTo(bucket: CallLogBucket, callType: CallType, isSpam: Boolean): Boolean =
        bucket.chip.matches(callType, isSpam)

    /**
     * The same question, judged by the duration-aware [bucketOf]. Everything belongs
     * under `ALL`.
     */
    fun belongsTo(bucket: CallLogBucket, callType: CallType, durationSeconds: Int, isSpam: Boolean): Boolean =
        bucket == CallLogBucket.ALL || bucketOf(callType, durationSeconds, isSpam) == bucket

    /** How many calls fall under each bucket, in the order the buckets first appear. */
    fun countsByBucket(calls: List<CallLogEntity>): Map<CallLogBucket, Int> =
        calls.groupingBy { bucketOf(it.callType, it.isSpam) }.eachCount()

    /** Everything under [bucket], in the order [calls] arrived in. */
    fun callsUnderBucket(calls: List<CallLogEntity>, bucket: CallLogBucket): List<CallLogEntity> =
        calls.filter { belongsTo(bucket, it.callType, it.isSpam) }

    /** How many of [calls] fall under [bucket]. */
    fun countUnder(calls: List<CallLogEntity>, bucket: CallLogBucket): Int =
        calls.count { belongsTo(bucket, it.callType, it.isSpam) }
}
