/*
 * Holds one logged meal with its nutrition figures and converts it to and from an org.json object
 * whose keys match the property names, so toJson output read by fromJson gives back the same
 * values.
 */
package com.example.ui.screens

import java.util.UUID

import org.json.JSONObject

// Helper models
data class LoggedMeal(
    val id: String = UUID.randomUUID().toString(),
    val dishName: String,
    val caloriesKcal: Int,
    val proteinG: Int,
    val carbsG: Int,
    val fatG: Int,
    val fiberG: Int,
    val healthGrade: String,
    val advice: String,
    val timeLogged: String,
    val dateLogged: String
) {
    /**
     * Every property is written, including id, so a meal read back through fromJson keeps its
     * identity instead of getting a new UUID.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("dishName", dishName)
            put("caloriesKcal", caloriesKcal)
            put("proteinG", proteinG)
            put("carbsG", carbsG)
            put("fatG", fatG)
            put("fiberG", fiberG)
            put("healthGrade", healthGrade)
            put("advice", advice)
            put("timeLogged", timeLogged)
            put("dateLogged", dateLogged)
        }
    }

    companion object {
        /**
         * Missing keys never throw: each opt call falls back to a default, so an object without
         * "id" gets a fresh random UUID, and one without "proteinG" reads as 15 while missing
         * calories read as 0.
         */
        fun fromJson(obj: JSONObject): LoggedMeal {
            return LoggedMeal(
                id = obj.optString("id", UUID.randomUUID().toString()),
                dishName = obj.optString("dishName", "Meal"),
                caloriesKcal = obj.optInt("caloriesKcal", 0),
                proteinG = obj.optInt("proteinG", 15),
                carbsG = obj.optInt("carbsG", 40),
                fatG = obj.optInt("fatG", 12),
                fiberG = obj.optInt("fiberG", 4),
                healthGrade = obj.optString("healthGrade", "A"),
                advice = obj.optString("advice", ""),
                timeLogged = obj.optString("timeLogged", ""),
                dateLogged = obj.optString("dateLogged", "")
            )
        }
    }
}
