/*
 * Turns an HTTP status and JSON body from the company list into a CatalogueAnswer. read checks the
 * status first, then parsing, then the success flag, then the companies array. The first three
 * failures become Unavailable with a message, and a good reply becomes Answered.
 * readCompaniesFrom, text and otherNames clean each row and its aliases.
 */
package com.example.util

import org.json.JSONArray
import org.json.JSONObject

/**
 * Разбор ответа со списком компаний.
 */
object CompanyListReader {

    fun read(statusCode: Int, payload: String?): CatalogueAnswer {
        // Не 2xx — не "нет записи", а "не смогли спросить".
        if (statusCode !in 200..299) {
            return CatalogueAnswer.Unavailable("The company list answered with HTTP $statusCode.")
        }
        // A null payload becomes an empty string, which JSONObject rejects, so null and malformed
        // bodies both end as Unavailable.
        val answer = runCatching { JSONObject(payload.orEmpty()) }.getOrNull()
            ?: return CatalogueAnswer.Unavailable("The answer from the company list could not be read.")
        // A missing success field counts as false, so the reply must affirm success explicitly.
        if (!answer.optBoolean("success", false)) {
            return CatalogueAnswer.Unavailable("The company list did not answer with a list.")
        }
        // Нет массива — пустой ответ, без выдуманного названия.
        val rows = answer.optJSONArray("companies")
            ?: return CatalogueAnswer.Answered(emptyList())
        return CatalogueAnswer.Answered(readCompaniesFrom(rows))
    }

    private fun readCompaniesFrom(rows: JSONArray): List<BlockCompanyCatalogue.Company> {
        val companies = ArrayList<BlockCompanyCatalogue.Company>(rows.length())
        val ids = HashSet<String>()
        for (index in 0 until rows.length()) {
            // Non-object entries are skipped rather than failing the whole list.
            val row = rows.optJSONObject(index) ?: continue
            val id = text(row, "id")
            val name = text(row, "name")
            // Строки без id или названия и повторы id пропускаются.
            if (id.isEmpty() || name.isEmpty() || !ids.add(id)) continue
            companies += BlockCompanyCatalogue.Company(
                id = id,
                name = name,
                country = text(row, "country"),
                category = text(row, "category"),
                aliases = otherNames(row)
            )
        }
        return companies
    }

    // Поле может прийти строкой, числом или булевым значением.
    private fun text(row: JSONObject, field: String): String = when (val value = row.opt(field)) {
        is String -> value.trim()
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> ""
    }

    /**
     * A missing or non-array aliases field gives an empty list.
     */
    private fun otherNames(row: JSONObject): List<String> {
        val aliases = row.optJSONArray("aliases") ?: return emptyList()
        val names = ArrayList<String>(aliases.length())
        for (index in 0 until aliases.length()) {
            val alias = when (val value = aliases.opt(index)) {
                is String -> value.trim()
                is Number -> value.toString()
                else -> continue
            }
            // The duplicate check is case-sensitive and keeps first-seen order, and booleans or
            // other types were already skipped above.
            if (alias.isNotEmpty() && alias !in names) names += alias
        }
        return names
    }
}
