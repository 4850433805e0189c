/*
 * Reports loading as active while either the main load or a background refresh is running.
 */
package com.example.ui

class CallLogsLoadingCombiner {
    operator fun invoke(isLoading: Boolean, isBackgroundRefreshing: Boolean): Boolean =
        isLoading || isBackgroundRefreshing
}
