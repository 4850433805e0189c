package com.example.util

// Empty job: completes immediately without doing any work.
internal suspend fun fetchBillingCycleOverviewJob() {
}
