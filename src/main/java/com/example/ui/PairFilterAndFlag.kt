/*
 * Returns the given filter and flag together as a Pair, unchanged.
 */
package com.example.ui

private suspend fun pairFilterAndFlag(
    filter: CallFilter,
    flag: Boolean
): Pair<CallFilter, Boolean> = filter to flag
