/*
 * Implements the remote company source by forwarding both lookups to
 * BlockCompanyCatalogue.readCompanies. Each lookup chooses the server function and the single
 * query field it sends, either a name query or a phone query.
 */
package com.example.util

/**
 * Источник имени компании — сервер со списком компаний.
 *
 * Два вопроса задаёт приложение:
 *  - search_block_companies  — поиск по названию;
 *  - suggest_block_companies — поиск по номеру телефона.
 */
object CloudCompanyMaster : CompanyRemoteSource {

    /**
     * The caller's limit and nullable country pass straight through, and the name is not trimmed
     * here.
     */
    override suspend fun search(name: String, country: String?, limit: Int): List<BlockCompanyCatalogue.Company> =
        BlockCompanyCatalogue.readCompanies(
            action = "search_block_companies",
            parameter = "q",
            value = name,
            rows = limit,
            country = country.orEmpty()
        )

    /**
     * Phone lookups always ask for at most 10 companies and pass no countryIso argument.
     */
    override suspend fun suggest(phone: String): List<BlockCompanyCatalogue.Company> =
        BlockCompanyCatalogue.readCompanies(
            action = "suggest_block_companies",
            parameter = "phone",
            value = phone,
            rows = 10
        )
}
