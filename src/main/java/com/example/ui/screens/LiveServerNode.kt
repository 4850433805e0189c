package com.example.ui.screens

/** A server node row: domain, type, status, latency, active release and CDN edge. */
data class LiveServerNode(val domain: String, val type: String, val status: String, val latencyMs: Int, val activeRelease: String, val cdnEdge: String)
