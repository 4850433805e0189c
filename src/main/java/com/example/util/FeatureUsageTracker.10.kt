/*
 * Holds the value types of a feature usage tracker: pending and prepared usage records, an upload
 * batch, a session summary, and enums for payment holds and stop reasons.
 */
package com.example.util

class FeatureUsageTracker {

  // A group of batch items being uploaded under one key prefix, with its retry count.
  private data class InFlightBatch(
    val prefix: String,
    val items: List<BatchItem>,
    val attempts: Int = 0
  )

  enum class PaymentHoldDecision {
    SET,
    CLEARED,
    UNCHANGED
  }

  /**
   * Every field but featureTag has a zero, empty or false default, so an entry can be built from
   * the tag alone.
   */
  private data class PendingUsage(
    val featureTag: String,
    val minutes: Int = 0,
    val actions: Int = 0,
    val durationSeconds: Int = 0,
    val runSeconds: Int = 0,
    val running: Boolean = false,
    val remarks: String = "",
    val runningSinceMs: Long = 0L
  )

  data class PendingUsageCount(
    val featureTag: String,
    val minutes: Int,
    val actions: Int
  )

  /**
   * meta is nullable, so a session can be prepared without metadata.
   */
  private data class PreparedSession(
    val featureTag: String,
    val meta: FeatureMetadata?,
    val liveRate: Double,
    val hasServerBreakdown: Boolean,
    val billedMins: Int,
    val billedInr: Double,
    val isRestore: Boolean,
    val resolvedRemarks: String
  )

  /**
   * The defaults describe a state with no running or paused sessions.
   */
  data class SessionSummary(
    val runningCount: Int = 0,
    val pausedCount: Int = 0,
    val activeTags: Set<String> = emptySet(),
    val isAnyActive: Boolean = false
  )

  enum class StopReason {
    USER_DEACTIVATED,
    BILLING_LOCK,
    CRASH_RECOVERY,
    CLOUD_RECONCILE
  }
}
