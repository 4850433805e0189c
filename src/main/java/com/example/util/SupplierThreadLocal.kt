/*
 * A ThreadLocal whose starting value for each thread comes from the given Supplier on that
 * thread's first get.
 */
package com.example.util

import java.util.function.Supplier

class SupplierThreadLocal(val initialValueSupplier: Supplier<*>): ThreadLocal<Any?>() {
    override fun initialValue(): Any? {
        return initialValueSupplier.get()
    }
}
