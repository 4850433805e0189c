/*
 * Answers company searches by name and by phone number, preferring the local store over the remote
 * source. Each lookup reads local matches first and may return them early. Otherwise it calls the
 * remote source, merges the reply into the store, and marks the covered regions as checked. The
 * result is the remote companies followed by local ones with other names. A missing network or a
 * remote failure falls back to local matches when there are any and otherwise raises
 * CatalogueUnavailableException; cancellation always propagates.
 */
package com.example.util

import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Поиск компаний: сначала локальное хранилище, при необходимости — удалённый список.
 * Ответ удалённого списка сливается в локальное хранилище.
 */
class CompanyLookup(
    private val store: BlockCompanyLocalStore,
    private val remote: CompanyRemoteSource,
    private val networkIsAvailable: () -> Boolean = { true }
) {
    /**
     * Компании по названию [query] в стране [country], не больше [limit].
     */
    suspend fun search(query: String, limit: Int, country: String): List<BlockCompanyCatalogue.Company> {
        val typed = query.trim()
        // A blank query returns an empty list without touching the store or the network.
        if (typed.isEmpty()) return emptyList()
        // Регион уже сверен с удалённым списком — хватает локальных совпадений.
        val localMatches = store.find(country, typed, limit)
        // Local matches are enough only when they are nonempty and the region was marked checked
        // earlier. An empty local result still goes to the remote source, even for a checked
        // region.
        if (localMatches.isNotEmpty() && store.isRegionKnownToTheMaster(country)) return localMatches
        // networkIsAvailable defaults to a check that is always true, so this branch runs only
        // when a caller supplies its own check.
        if (!networkIsAvailable()) {
            if (localMatches.isNotEmpty()) return localMatches
            throw CatalogueUnavailableException("The company list could not be reached.")
        }
        val fromService = try {
            remote.search(typed, country, limit)
        } catch (ignored: CancellationException) {
            // Отмену пробрасываем дальше.
            throw ignored
        } catch (reason: CatalogueUnavailableException) {
            SafeLog.w(LOG_TAG, "The company list could not be read", reason)
            // Есть локальные совпадения — отдаём их, иначе пробрасываем ошибку.
            if (localMatches.isNotEmpty()) return localMatches
            throw reason
        } catch (reason: Exception) {
            SafeLog.w(LOG_TAG, "The company list could not be read", reason)
            if (localMatches.isNotEmpty()) return localMatches
            throw CatalogueUnavailableException("The company list could not be reached.", reason)
        }
        // The merge runs before the regions are marked, so the reply has already reached the store
        // by the time a region is flagged as checked.
        store.mergeFromMaster(country, fromService)
        // Помечаем как сверенные все регионы, которые покрыл запрос.
        for (checkedCountry in regionsCoveredBy(country, fromService)) {
            store.markMasterChecked(checkedCountry)
        }
        return keepBoth(fromService, localMatches, limit)
    }

    /**
     * Компании по номеру телефона: сначала локальное хранилище, затем удалённый список.
     */
    suspend fun suggestFor(phone: String, limit: Int): List<BlockCompanyCatalogue.Company> {
        val number = BlockCompanyCatalogue.canonicalNumber(phone)
        // If canonicalNumber leaves nothing, no lookup happens.
        if (number.isEmpty()) return emptyList()
        val localMatches = store.findByPhone(number, limit)
        // Any local phone match returns at once, because phone lookups have no region check.
        if (localMatches.isNotEmpty()) return localMatches
        if (!networkIsAvailable()) throw CatalogueUnavailableException("The company list could not be reached.")
        val fromService = try {
            remote.suggest(number)
        } catch (ignored: CancellationException) {
            throw ignored
        } catch (reason: CatalogueUnavailableException) {
            SafeLog.w(LOG_TAG, "The company list could not be read", reason)
            if (localMatches.isNotEmpty()) return localMatches
            throw reason
        } catch (reason: Exception) {
            SafeLog.w(LOG_TAG, "The company list could not be read", reason)
            if (localMatches.isNotEmpty()) return localMatches
            throw CatalogueUnavailableException("The company list could not be reached.", reason)
        }
        store.mergeFromMaster("", fromService)
        // Помечаем как сверенные все регионы, которые покрыл запрос.
        for (checkedCountry in regionsCoveredBy("", fromService)) {
            store.markMasterChecked(checkedCountry)
        }
        return keepBoth(fromService, localMatches, limit)
    }

    /**
     * Регионы, покрытые запросом: явно заданная страна либо страны из ответа
     * вместе со всеми странами, известными хранилищу.
     */
    private fun regionsCoveredBy(countryIso: String, fromService: List<BlockCompanyCatalogue.Company>): List<String> {
        // A given code is trimmed and upper-cased, so " de " gives [DE], and only that region is
        // returned.
        val asked = countryIso.trim().uppercase(Locale.ROOT)
        if (asked.isNotEmpty()) return listOf(asked)
        val regions = LinkedHashSet<String>()
        for (company in fromService) {
            // Пустую страну пропускаем.
            val region = company.country.trim().uppercase(Locale.ROOT)
            if (region.isNotEmpty()) regions += region
        }
        // Reply countries come first in reply order, then store countries as returned, with
        // duplicates dropped; a reply of [FR, fr] and a store of [DE, FR] give [FR, DE].
        for (region in store.countries()) regions += region
        return regions.toList()
    }

    /**
     * Ответ удалённого списка идёт первым, за ним локальные совпадения с другими
     * названиями; повторы по названию убираются, итог режется по [limit].
     */
    private fun keepBoth(
        fromService: List<BlockCompanyCatalogue.Company>,
        localMatches: List<BlockCompanyCatalogue.Company>,
        limit: Int
    ): List<BlockCompanyCatalogue.Company> {
        // With no local matches, the remote list is only truncated and is not deduplicated by
        // name.
        if (localMatches.isEmpty()) return fromService.take(limit)
        val seenNames = fromService.mapTo(HashSet()) { it.name.trim().lowercase(Locale.ROOT) }
        val books = localMatches.filter { it.name.trim().lowercase(Locale.ROOT) !in seenNames }
        // Names are compared trimmed and lower-cased. Remote [Acme, "ACME "] and local [acme,
        // Beta] with limit 3 give [Acme, Beta].
        return (fromService + books).distinctBy { it.name.trim().lowercase(Locale.ROOT) }.take(limit)
    }

    private companion object {
        const val LOG_TAG = "CompanyLookup"
    }
}
