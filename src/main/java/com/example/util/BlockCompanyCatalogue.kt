/*
 * Routes company searches, suggestions and saves either to a store on the phone or to a cloud
 * endpoint. install must run first, because it records the application context that localStore
 * needs. Until then lookup returns null, so search and suggestFor fall back to readCompanies over
 * the pinned HTTP client. localStore opens the store once and caches it in openedStore, which
 * questionUrl also consults through servesCountry when deciding whether to send a country filter.
 * Cloud answers are parsed by CompanyListReader, and every failure except cancellation reaches
 * callers as CatalogueUnavailableException.
 */
package com.example.util

import android.content.Context
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The one door into the shared company list. Searches and suggestions go to
 * the phone's own copy through [CompanyLookup] when that copy can be opened,
 * and otherwise straight to the cloud over a pinned client.
 */
object BlockCompanyCatalogue {

    private const val LOG_TAG = "BlockCompanyCatalogue"

    /** How many companies one answer may bring home. */
    private const val MAX_SEARCH_ROWS = 100

    /** How many companies one suggestion may bring up. */
    const val MAX_SUGGEST_ROWS = 10

    /** How long a name may run before it is cut. */
    private const val MAX_NAME_LENGTH = 80

    /** How the cloud is asked which companies match what is being typed. */
    const val SEARCH_ACTION = "search_block_companies"

    /** How the cloud is asked which companies are worth offering for one number. */
    const val SUGGEST_ACTION = "suggest_block_companies"

    /** A shared, certificate-pinned client for reading the company list — a pure GET. */
    private val client: OkHttpClient = AppConfig.buildPinnedClient()

    /**
     * Written by install and read from IO threads, so it is volatile: a later lookup sees the
     * installed context without locking.
     */
    @Volatile
    private var applicationContext: Context? = null

    /**
     * Assigned only inside the synchronized block of localStore; being volatile lets the unlocked
     * fast path there read it.
     */
    @Volatile
    private var openedStore: BlockCompanyLocalStore? = null

    /**
     * Keeps the application context for later lookups and warms the encrypted
     * store the catalogue uses.
     */
    fun install(context: Context) {
        // Keeping the application context rather than the caller's avoids holding a shorter-lived
        // context, such as an activity, for the life of this object.
        val appContext = context.applicationContext
        applicationContext = appContext
        SecurePreferencesVault.warmUp(appContext, "whocaller_block_company_catalogue")
    }

    /**
     * Returns the companies matching [query], capped at [limit] rows and scoped
     * to [country] when one is given. Read through the phone's copy when it can
     * be opened, otherwise asked of the cloud.
     */
    suspend fun search(query: String, limit: Int = 25, country: String = ""): List<Company> {
        // Inputs are normalised before either path runs: a query of "  Acme  " becomes "Acme", a
        // limit of 500 becomes 100, a limit of 0 becomes 1, and a country of " us" becomes "US".
        val needle = query.trim().take(MAX_NAME_LENGTH)
        val rows = limit.coerceIn(1, MAX_SEARCH_ROWS)
        val market = country.trim().uppercase(Locale.ROOT)
        return withContext(Dispatchers.IO) {
            // Falls back to the cloud when lookup gives null, which happens before install or when
            // the store could not be opened.
            lookup()?.search(needle, rows, market)
                ?: readCompanies(SEARCH_ACTION, "q", needle, rows, market)
        }
    }

    /**
     * Returns the companies worth offering for [phone]. Read through the
     * phone's copy when it can be opened; otherwise the cloud is asked with the
     * number's canonical form, and a number with no digits gets an empty list.
     */
    suspend fun suggestFor(phone: String): List<Company> {
        return withContext(Dispatchers.IO) {
            // The local path receives the raw number; only the cloud path reduces it with
            // canonicalNumber.
            lookup()?.suggestFor(phone, MAX_SUGGEST_ROWS)
                ?: run {
                    val key = canonicalNumber(phone)
                    // A number with no digits, such as "abc", reduces to an empty key and never
                    // causes a network request.
                    if (key.isBlank()) {
                        emptyList()
                    } else {
                        readCompanies(SUGGEST_ACTION, "phone", key, MAX_SUGGEST_ROWS)
                    }
                }
        }
    }

    /**
     * Saves a company to the phone's own copy of the list, with its name cut to
     * length, its country upper-cased and its nicknames trimmed, non-empty and
     * distinct.
     */
    suspend fun rememberCompany(
        name: String,
        country: String,
        category: String = "",
        aliases: List<String> = emptyList()
    ): Company {
        return withContext(Dispatchers.IO) {
            // The name is trimmed, then cut to 80 characters; an all-space name ends up empty and
            // is rejected before the store is touched.
            val company = name.trim().take(MAX_NAME_LENGTH)
            if (company.isEmpty()) {
                throw IllegalArgumentException("A company needs a name before it can be remembered.")
            }
            val store = localStore()
                ?: throw CatalogueUnavailableException(
                    "The phone's own copy of the company list could not be opened."
                )
            // An empty id is passed in, and the Company that save returns is handed back rather
            // than the one built here.
            val stored = store.save(
                Company(
                    id = "",
                    name = company,
                    country = country.trim().uppercase(Locale.ROOT),
                    category = category.trim(),
                    aliases = aliases.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                ),
                true
            )
            stored
        }
    }

    /**
     * The lookup over the phone's copy, or null when no copy can be opened.
     * Without an installed context the lookup treats the phone as online.
     */
    internal fun lookup(): CompanyLookup? {
        // With no store there is no local path at all, which sends search and suggestFor to the
        // cloud.
        val store = localStore() ?: return null
        // The context is read once, so the connectivity lambda always checks the same context;
        // when it is null, the lambda reports the phone as online.
        val context = applicationContext
        return CompanyLookup(
            store,
            CloudCompanyMaster,
            { context == null || NetworkConnectivityHelper.isOnline(context) }
        )
    }

    /**
     * The phone's own copy of the list, opened once and kept. Null before a
     * context is installed or when the copy cannot be opened.
     */
    internal fun localStore(): BlockCompanyLocalStore? {
        val cached = openedStore
        // Fast path once the store is open, with no locking.
        if (cached != null) return cached

        val context = applicationContext ?: return null
        return synchronized(this) {
            // Checked again under the lock so that two threads racing past the fast path open the
            // store only once.
            if (openedStore == null) {
                try {
                    // A failure is logged and leaves openedStore null, so the next call tries to
                    // open the store again.
                    openedStore = BlockCompanyLocalStore.forContext(context)
                } catch (e: Exception) {
                    SafeLog.w(LOG_TAG, "The phone's own copy of the company list could not be opened", e)
                }
            }
            openedStore
        }
    }

    /**
     * Asks the cloud a company-list [action] and reads the answer with
     * [CompanyListReader]. The call is cancelled when the calling job
     * is cancelled; any failure other than cancellation surfaces as a
     * [CatalogueUnavailableException].
     */
    internal suspend fun readCompanies(
        action: String,
        parameter: String,
        value: String,
        rows: Int,
        country: String = ""
    ): List<Company> {
        val url = questionUrl(action, parameter, value, rows, country)
            ?: throw CatalogueUnavailableException("The question could not be put together.")
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val call = client.newCall(request)
        // Cancelling the caller's coroutine cancels the blocking OkHttp call through this
        // completion handler; when the context has no Job, nothing is registered.
        @OptIn(InternalCoroutinesApi::class)
        val cancellation = currentCoroutineContext()[Job]?.invokeOnCompletion(onCancelling = true) {
            call.cancel()
        }
        return try {
            // use closes the response whether reading the body succeeds or throws.
            call.execute().use { response ->
                val body = response.body?.string()
                // The reader turns the HTTP code and body into either a company list or a reason,
                // and the reason becomes the exception message.
                when (val answer = CompanyListReader.read(response.code, body)) {
                    is CatalogueAnswer.Answered -> answer.companies
                    is CatalogueAnswer.Unavailable -> throw CatalogueUnavailableException(answer.reason)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown unchanged so that coroutine cancellation is not turned into a catalogue
            // failure by the broader catch below.
            throw e
        } catch (e: CatalogueUnavailableException) {
            SafeLog.w(LOG_TAG, "The company list could not be read", e)
            // Already the expected type, so after logging it is rethrown as it is rather than
            // wrapped again.
            throw e
        } catch (e: Exception) {
            SafeLog.w(LOG_TAG, "The company list could not be read", e)
            // Any other error, such as a network IOException, is wrapped with the original kept as
            // its cause.
            throw CatalogueUnavailableException("The company list could not be reached.", e)
        } finally {
            // Removes the completion handler so the Job no longer references a call that has
            // finished.
            cancellation?.dispose()
        }
    }

    /**
     * The question for a company list [action]: one query parameter plus a row
     * cap, appended to [AppConfig.cloudApiUrl]. [country] is added only when it
     * is non-empty and the phone's copy lists it. Null when the question cannot
     * be put together.
     */
    private fun questionUrl(
        action: String,
        parameter: String,
        value: String,
        rows: Int,
        country: String = ""
    ): String? {
        return try {
            val base = AppConfig.cloudApiUrl
            // A base that already has a query string, such as one ending in ?k=1, gets
            // &action=...; a base with no ? gets ?action=....
            val separator = if (base.contains("?")) "&" else "?"
            // Only the caller's value is URL-encoded; action and parameter are inserted as they
            // stand.
            val encoded = URLEncoder.encode(value, "UTF-8")
            val market = country.trim().uppercase(Locale.ROOT)
            // The filter is sent only for a non-empty country that the open store lists; when no
            // store is open, every country is dropped.
            val scope = if (market.isNotEmpty() && servesCountry(market)) {
                "&country=${market}"
            } else {
                ""
            }
            "$base${separator}action=$action&$parameter=$encoded&limit=$rows$scope"
        } catch (e: Exception) {
            SafeLog.w(LOG_TAG, "The question could not be put together", e)
            null
        }
    }

    /**
     * Whether the phone's already opened copy lists [country]. False when no
     * copy is open or its countries cannot be read.
     */
    private fun servesCountry(country: String): Boolean {
        // Uses only the already opened store and never opens it, so a cloud-only phone sends no
        // country filter.
        val store = openedStore ?: return false
        return try {
            val countries = store.countries()
            // Normalised again here so the check does not rely on callers having upper-cased the
            // country.
            country.trim().uppercase(Locale.ROOT) in countries
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A number reduced to its canonical key, or an empty string when the key
     * cannot be made or holds no digit at all.
     */
    internal fun canonicalNumber(phone: String): String {
        val key = try {
            ContactPhoneKeys.canonicalKey(phone.trim())
        } catch (e: Throwable) {
            SafeLog.w(LOG_TAG, "The number could not be reduced to its one form", e)
            ""
        }
        // A key with no digit, for example "+", is treated as empty, so suggestFor returns no
        // companies.
        return if (key.any { it.isDigit() }) key else ""
    }

    /**
     * One company in the shared list.
     */
    data class Company(
        val id: String,
        val name: String,
        val country: String,
        val category: String,
        val aliases: List<String>
    )
}
