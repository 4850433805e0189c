/*
 * Turns billing units into one batch deduction call. ComputeBillingManager.frozenLinesOf fixes the
 * line items for the prefix, and each item carries camelCase and snake_case fields plus a
 * per-index idempotency key. The askMaster response goes to handleBatchAnswer with the original
 * feature tags. Switch state is republished on full or partial settlement.
 */
package com.example.util

import android.content.Context
import com.example.util.ComputeBillingManager.BillingUnit
import org.json.JSONArray
import org.json.JSONObject

/** Sends one batch deduction request, handles the answer and publishes switch state. */
internal suspend fun deductComputeBatchRequest(
    context: Context,
    prefix: String,
    billable: List<BillingUnit>
): Boolean {
    val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
    val (userPhone, primaryEmail) = ComputeBillingManager.getResolvedUserIdentity(context)
    val frozenLines = ComputeBillingManager.frozenLinesOf(context, prefix, billable)
    val itemsArray = JSONArray()
    frozenLines.forEachIndexed { index, line ->
        itemsArray.put(JSONObject().apply {
            put("featureTag",         line.featureTag)
            put("minutes",            line.minutes)
            put("durationSeconds",    line.durationSeconds)
            put("actionCount",        line.actionCount)
            // snake_case aliases of the same fields
            put("feature_tag",        line.featureTag)
            put("duration_seconds",   line.durationSeconds)
            put("action_count",       line.actionCount)
            // Each item's key is built from the prefix, the line and its position, alongside the
            // batch-level idempotencyPrefix below.
            put("idempotencyKey",     ComputeBillingManager.batchItemKey(prefix, line, index))
        })
    }
    val body = JSONObject().apply {
        put("deviceId",           deviceId)
        put("userPhone",          userPhone)
        put("userEmail",          primaryEmail)
        put("items",              itemsArray)
        put("idempotencyPrefix",  prefix)
    }
    val batchCall = ComputeBillingManager.askMaster(
        context,
        "${ComputeBillingManager.cloudApiUrl}?action=deduct_compute_usage_batch",
        "POST",
        "application/json",
        body.toString()
    )
    // Tags come from billable, not frozenLines, so handleBatchAnswer receives every requested
    // feature tag along with both parts of askMaster's Pair.
    val answer = ComputeBillingManager.handleBatchAnswer(
        context,
        batchCall.first,
        batchCall.second,
        billable.map { it.featureTag },
        prefix
    )
    // Publish switch state when the whole batch was accepted or some tags were settled.
    if (answer.isWholeBatchAccepted || answer.settledTags.isNotEmpty()) {
        ServiceStatePublisher.publishSwitchesIfChanged(context)
    }
    // A partial settlement still returns false, even when switches were published above.
    return answer.isWholeBatchAccepted
}
