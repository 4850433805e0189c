/*
 * Pairs a person of any type with rank, call count and key.
 */
package com.example.util

data class FrequentlyContacted<T>(
    val person: T,
    val rank: Int,
    val callCount: Int,
    val key: String
)
