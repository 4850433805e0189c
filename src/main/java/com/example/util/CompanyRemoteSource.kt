package com.example.util

/**
 * Удалённый источник компаний.
 */
interface CompanyRemoteSource {
    /**
     * Ищет компании по названию [name]. [country] — код страны либо null.
     */
    suspend fun search(name: String, country: String?, limit: Int): List<BlockCompanyCatalogue.Company>

    /**
     * Компании, связанные с номером [phone].
     */
    suspend fun suggest(phone: String): List<BlockCompanyCatalogue.Company>
}
