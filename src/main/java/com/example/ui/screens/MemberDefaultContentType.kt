/*
 * Content-type function for member items; returns null for every item.
 */
package com.example.ui.screens

private object MemberDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
