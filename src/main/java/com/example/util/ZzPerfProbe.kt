/*
 * Holds one private file-scoped string constant, visible only within this file.
 */
package com.example.util

private const val ZZ_PERF_PROBE_MARKER = "zz-perf-probe-v6"
