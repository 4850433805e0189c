/*
 * Reads and writes the learning-content documents as plain Kotlin values: a JSON object becomes a
 * Map in key order, an array a List, null stays null, and numbers and strings keep their own
 * types. Text that is not a JSON object reads as null.
 */
package com.example.util

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object LearningJson {
    fun parseObject(text: String): Map<String, Any?>? = try {
        (JSONTokener(text).nextValue() as? JSONObject)?.let { toMap(it) }
    } catch (e: Exception) {
        null
    }

    fun write(content: Map<String, Any?>): String = toJson(content).toString()

    private fun toMap(obj: JSONObject): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            out[key] = fromJson(obj.opt(key))
        }
        return out
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
        else -> value
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
        is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        else -> value
    }
}
