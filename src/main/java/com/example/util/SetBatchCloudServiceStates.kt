/*
 * Accepts a map of service on/off states and returns without acting.
 */
package com.example.util

suspend fun setBatchCloudServiceStates(serviceStates: Map<String, Boolean>) {
    // No-op.
}
