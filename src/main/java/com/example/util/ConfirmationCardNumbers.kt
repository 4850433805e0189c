/*
 * Hands out a fixed number for each (base, key) pair, cached in a concurrent map and drawn from
 * one counter shared by all bases, until forget clears both.
 */
package com.example.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Номера карточек подтверждения. Для каждой пары (base, key) номер выдаётся один
 * раз и дальше не меняется; номера идут по общему счётчику по модулю span.
 */
internal object ConfirmationCardNumbers {

    private val numbers = ConcurrentHashMap<String, Int>()
    private val next = AtomicInteger(0)

    fun numberFor(base: Int, key: String, span: Int): Int {
        val id = "$base|$key"
        return numbers.computeIfAbsent(id) {
            // The number is base plus the counter modulo span. For base 100 and span 3, four new
            // keys get 100, 101, 102 and 100, so different keys can share a number. A span of zero
            // throws ArithmeticException.
            base + next.getAndIncrement() % span
        }
    }

    /**
     * Сбрасывает выданные номера и счётчик.
     */
    fun forget() {
        numbers.clear()
        // The counter restarts at 0 after the map is cleared.
        next.set(0)
    }
}
