/*
 * Describes a trackable habit and converts it to and from org.json objects. toJson writes every
 * property under a key equal to its name. fromJson reads the same keys back and falls back to
 * defaults when a key is absent, so a round trip keeps all values. The companion also builds a
 * fixed starter set of five built-in habits with stable ids.
 */
package com.example.ui.screens

import java.util.UUID

import org.json.JSONObject

/**
 * Only title lacks a default. The id defaults to a fresh random UUID, so two habits built from the
 * same title differ in equality unless an id is passed.
 */
data class HealthHabit(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val subtitle: String = "",
    val iconEmoji: String = "✨",
    val category: String = "DAILY",
    val isCounter: Boolean = false,
    val targetNumber: Int = 1,
    val unit: String = "",
    val currentValue: Int = 0,
    val isCompleted: Boolean = false,
    val completedAtTime: String = "",
    val colorHex: Long = 0xFF6366F1,
    val isCustom: Boolean = true
) {
    /**
     * Writes all thirteen properties under keys matching their names. Renaming a key means
     * changing fromJson too, or the value silently reverts to its default.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("title", title)
            put("subtitle", subtitle)
            put("iconEmoji", iconEmoji)
            put("category", category)
            put("isCounter", isCounter)
            put("targetNumber", targetNumber)
            put("unit", unit)
            put("currentValue", currentValue)
            put("isCompleted", isCompleted)
            put("completedAtTime", completedAtTime)
            // The default 0xFF6366F1 is 4284703217, beyond Int range, so the colour is stored as a
            // long and must be read back with optLong.
            put("colorHex", colorHex)
            put("isCustom", isCustom)
        }
    }

    companion object {
        /**
         * A missing key yields the constructor default, except title, which becomes "Habit". An
         * object without an id gets a new random UUID on each parse, so parsing it twice gives two
         * different ids.
         */
        fun fromJson(obj: JSONObject): HealthHabit {
            return HealthHabit(
                id = obj.optString("id", UUID.randomUUID().toString()),
                title = obj.optString("title", "Habit"),
                subtitle = obj.optString("subtitle", ""),
                iconEmoji = obj.optString("iconEmoji", "✨"),
                category = obj.optString("category", "DAILY"),
                isCounter = obj.optBoolean("isCounter", false),
                targetNumber = obj.optInt("targetNumber", 1),
                unit = obj.optString("unit", ""),
                currentValue = obj.optInt("currentValue", 0),
                isCompleted = obj.optBoolean("isCompleted", false),
                completedAtTime = obj.optString("completedAtTime", ""),
                colorHex = obj.optLong("colorHex", 0xFF6366F1),
                isCustom = obj.optBoolean("isCustom", true)
            )
        }

        /**
         * Returns a new list on each call with fixed ids and isCustom false, which separates
         * seeded habits from user-made ones. Walking and water are counters starting at 0, toward
         * 10000 steps and 6 Litres.
         */
        fun getDefaultHabits(): List<HealthHabit> {
            return listOf(
                HealthHabit(
                    id = "default_tablet",
                    title = "Take Daily Medicine / Tablet",
                    subtitle = "Morning prescribed tablet, multivitamin or supplements",
                    iconEmoji = "💊",
                    category = "WELLNESS",
                    isCounter = false,
                    colorHex = 0xFFEF4444,
                    isCustom = false
                ),
                HealthHabit(
                    id = "default_walking",
                    title = "Daily Walking / Steps",
                    subtitle = "Brisk morning walk or daily step goal",
                    iconEmoji = "🚶",
                    category = "FITNESS",
                    isCounter = true,
                    targetNumber = 10000,
                    unit = "steps",
                    currentValue = 0,
                    colorHex = 0xFF3B82F6,
                    isCustom = false
                ),
                HealthHabit(
                    id = "default_chicken",
                    title = "High-Protein (Chicken / Paneer)",
                    subtitle = "Lean chicken breast, eggs or tofu for muscle recovery",
                    iconEmoji = "🍗",
                    category = "NUTRITION",
                    isCounter = false,
                    colorHex = 0xFFF59E0B,
                    isCustom = false
                ),
                HealthHabit(
                    id = "default_fruit",
                    title = "Fresh Seasonal Fruit",
                    subtitle = "Antioxidant and fiber boost: apple, banana or papaya",
                    iconEmoji = "🍎",
                    category = "NUTRITION",
                    isCounter = false,
                    colorHex = 0xFF10B981,
                    isCustom = false
                ),
                HealthHabit(
                    id = "default_water",
                    title = "Drink 6 Litres Water",
                    subtitle = "Daily optimal cellular hydration & kidney flush",
                    iconEmoji = "💧",
                    category = "HYDRATION",
                    isCounter = true,
                    targetNumber = 6,
                    unit = "Litres",
                    currentValue = 0,
                    colorHex = 0xFF06B6D4,
                    isCustom = false
                )
            )
        }
    }
}
