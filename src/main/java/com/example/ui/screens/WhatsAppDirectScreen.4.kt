/*
 * Turns the recent-chats list into a JSON array string under one preferences key and back again,
 * so saving and loading must use the same key and field names. Loading returns an empty list when
 * nothing is stored, and failures are logged instead of thrown. The remaining setters only assign
 * a value to the given MutableState.
 */
package com.example.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.util.SafeLog
import org.json.JSONArray
import org.json.JSONObject

// Helpers that load and save the recent-chats history through shared preferences, plus small
// state setters used by the screen's composables.

private fun loadRecentsFromPrefs(prefs: SharedPreferences): List<WhatsAppDirectRecentItem> {
    // A missing key returns an empty list without running the JSON parser.
    val json = prefs.getString("recents_history_json", null) ?: return emptyList()
    val list = mutableListOf<WhatsAppDirectRecentItem>()
    try {
        val arr = JSONArray(json)
        for (i in 0 until arr.length()) {
            // getJSONObject throws on a non-object element, and the catch then keeps the items
            // already added, so a bad third entry still returns the first two.
            val obj = arr.getJSONObject(i)
            list.add(
                WhatsAppDirectRecentItem(
                    phone = obj.optString("phone", ""),
                    countryCode = obj.optString("countryCode", "+91"),
                    lastMessage = obj.optString("lastMessage", ""),
                    timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                    isBusiness = obj.optBoolean("isBusiness", false)
                )
            )
        }
    } catch (e: Exception) {
        SafeLog.w("WhatsAppDirectScreen", "Something in this part did not work", e)
    }
    return list
}

private fun saveRecentsToPrefs(prefs: SharedPreferences, list: List<WhatsAppDirectRecentItem>) {
    try {
        val arr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("phone", item.phone)
                put("countryCode", item.countryCode)
                put("lastMessage", item.lastMessage)
                put("timestamp", item.timestamp)
                put("isBusiness", item.isBusiness)
            }
            arr.put(obj)
        }
        // Each call overwrites the whole stored array, and apply() commits it asynchronously.
        prefs.edit().putString("recents_history_json", arr.toString()).apply()
    } catch (e: Exception) {
        SafeLog.w("WhatsAppDirectScreen", "Something in this part did not work", e)
    }
}

// Setters for the screen's mutable state
private fun setFirstText(s: MutableState<String>, v: String) { s.value = v }
private fun setSecondText(s: MutableState<String>, v: String) { s.value = v }
private fun setThirdText(s: MutableState<String>, v: String) { s.value = v }
private fun setFourthText(s: MutableState<String>, v: String) { s.value = v }
private fun setRecentItems(s: MutableState<List<WhatsAppDirectRecentItem>>, v: List<WhatsAppDirectRecentItem>) { s.value = v }
