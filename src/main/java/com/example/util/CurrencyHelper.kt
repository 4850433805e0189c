/*
 * Turns a cached snapshot of backend-published currency figures into display strings and payment
 * amounts. publish swaps in a whole snapshot, and clearPublishedFigures resets it to the INR
 * default. Each reader copies the reference once, so a single call works from one snapshot.
 * Formatting shows a converted figure only when the snapshot currency is not INR and the amount
 * matches a published INR amount within 0.01; otherwise it shows rupees.
 */
package com.example.util

import java.math.BigDecimal
import java.util.Currency
import java.util.Locale
import kotlin.jvm.Volatile
import kotlin.math.abs
import kotlin.math.pow

object CurrencyHelper {

    // INR baseline used before any figures are published and for amounts
    // that stay in INR.
    const val DEFAULT_CURRENCY = "INR"
    const val DEFAULT_SYMBOL = "₹"

    /**
     * A backend-published amount: the INR value and its converted counterpart.
     * The most recently published snapshot is cached below so any caller can
     * render the payer's currency too.
     */
    data class PublishedAmount(val inr: Double, val converted: Double)

    /**
     * The defaults describe the unpublished state (INR, ₹, no amounts, no rate, isPublished
     * false), which clearPublishedFigures restores.
     */
    data class PublishedCurrencyFigures(
        val currency: String = DEFAULT_CURRENCY,
        val symbol: String = DEFAULT_SYMBOL,
        val total: PublishedAmount? = null,
        val outstanding: PublishedAmount? = null,
        val computeSubtotal: PublishedAmount? = null,
        val seatSubtotal: PublishedAmount? = null,
        val rateFromInr: Double? = null,
        val isPublished: Boolean = false
    )

    /**
     * Volatile so that a snapshot set by publish on one thread is seen by readers on other
     * threads; the object is replaced whole, never changed field by field.
     */
    @Volatile
    private var publishedFigures: PublishedCurrencyFigures = PublishedCurrencyFigures()

    fun publish(figures: PublishedCurrencyFigures) {
        publishedFigures = figures
    }

    fun currentFigures(): PublishedCurrencyFigures = publishedFigures

    fun clearPublishedFigures() {
        publishedFigures = PublishedCurrencyFigures()
    }

    /**
     * Resolve the display currency for a phone from the published snapshot.
     * Until a snapshot has been published the client defaults to INR and
     * never assumes a currency from the phone prefix.
     */
    fun resolveCurrencyForPhone(phone: String): CurrencyInfo = resolveCurrencyFrom(publishedFigures)

    private fun resolveCurrencyFrom(figures: PublishedCurrencyFigures): CurrencyInfo {
        // Spacing and case are normalised, so " usd " becomes USD and a blank code becomes INR.
        val code = figures.currency.trim().uppercase(Locale.US).ifBlank { DEFAULT_CURRENCY }
        // An empty published symbol falls back to the JDK symbol, or to the code plus a space for
        // codes the JDK rejects.
        val symbol = figures.symbol.ifBlank { defaultSymbolFor(code) }
        // A missing, zero or negative rate becomes 1.0.
        val rate = figures.rateFromInr?.takeIf { it > 0.0 } ?: 1.0
        // Fraction digits come from ISO 4217, not from where the client runs.
        val fractionDigits = fractionDigitsOf(code)
        return CurrencyInfo(
            code = code,
            symbol = symbol,
            rateFromInr = rate,
            subunitFactor = subunitFactorFor(fractionDigits),
            minSubunit = 1,
            name = currencyNameOf(code),
            dialPrefixes = emptyList()
        )
    }

    /**
     * Format an amount for display in the payer's currency.
     * INR amounts always render as ₹. Amounts the backend already converted
     * (totals, subtotals) render from its published figures; other amounts
     * stay in ₹ rather than being revalued client-side.
     */
    fun formatLocalAmount(amountInr: Double, phone: String): String {
        val figures = publishedFigures
        if (!isConvertedCurrency(figures.currency)) return formatInr(amountInr)
        // Only an amount matching one of the four published INR figures has a converted value; any
        // other amount stays in rupees.
        val converted = convertedFor(figures, amountInr) ?: return formatInr(amountInr)
        return formatWithSymbol(figures.symbol, converted, figures.currency)
    }

    fun formatTotal(amountInr: Double): String =
        publishedFigures.let { formatPublished(it, amountInr, it.total) }

    fun formatOutstanding(amountInr: Double): String =
        publishedFigures.let { formatPublished(it, amountInr, it.outstanding) }

    fun formatComputeSubtotal(amountInr: Double): String =
        publishedFigures.let { formatPublished(it, amountInr, it.computeSubtotal) }

    fun formatSeatSubtotal(amountInr: Double): String =
        publishedFigures.let { formatPublished(it, amountInr, it.seatSubtotal) }

    /**
     * Local price in subunits (paise / cents / fills…) + the resolved currency.
     *
     * Subunit factor is derived from ISO 4217 (2-decimal currencies → 100),
     * never from where the client is running.
     */
    fun getLocalSubunits(amountInr: Double, phone: String): Pair<Int, CurrencyInfo> {
        val figures = publishedFigures
        val info = resolveCurrencyFrom(figures)
        val rate = figures.rateFromInr?.takeIf { it > 0.0 }
        // Paise are used both for INR and when no positive rate was published. For example, 0.5
        // INR gives 50 paise, which is raised to the 100 minimum.
        if (info.code == DEFAULT_CURRENCY || rate == null) {
            // INR: convert to paise, at least one rupee.
            return BigDecimal.valueOf(amountInr).multiply(BigDecimal.valueOf(100L))
                .toDouble().toInt().coerceAtLeast(100) to rupeeInfo()
        }
        // Convert to local subunits, at least one.
        val subunits = BigDecimal.valueOf(amountInr).multiply(BigDecimal.valueOf(rate))
            .multiply(BigDecimal.valueOf(info.subunitFactor.toLong()))
            .toDouble().toInt().coerceAtLeast(1)
        // Example: 1000 INR at rate 0.012 with factor 100 gives 1200 subunits. toInt drops any
        // fraction, and zero-decimal currencies use factor 1.
        return subunits to info
    }

    private fun rupeeInfo(): CurrencyInfo = CurrencyInfo(
        code = DEFAULT_CURRENCY, symbol = DEFAULT_SYMBOL,
        rateFromInr = 1.0, subunitFactor = 100, minSubunit = 1,
        name = "Indian Rupee", dialPrefixes = emptyList()
    )

    fun formatInr(amountInr: Double): String =
        "$DEFAULT_SYMBOL${"%.2f".format(Locale.US, amountInr)}"

    private fun formatPublished(
        figures: PublishedCurrencyFigures,
        amountInr: Double,
        published: PublishedAmount?
    ): String {
        if (!isConvertedCurrency(figures.currency)) return formatInr(amountInr)
        // If the amount matches what the backend already converted, render that
        // exactly. Otherwise render ₹, never a client-side conversion.
        if (published != null && abs(published.inr - amountInr) < 0.01) {
            // The tolerance absorbs rounding: a published inr of 499.995 against 500.0 differs by
            // 0.005, so the converted figure is shown.
            return formatWithSymbol(figures.symbol, published.converted, figures.currency)
        }
        return formatInr(amountInr)
    }

    /**
     * Figures are checked in the order total, outstanding, computeSubtotal, seatSubtotal, so when
     * two share an INR value the earlier one wins. Returns null when none match.
     */
    private fun convertedFor(figures: PublishedCurrencyFigures, amountInr: Double): Double? {
        return listOfNotNull(
            figures.total,
            figures.outstanding,
            figures.computeSubtotal,
            figures.seatSubtotal
        ).firstOrNull { abs(it.inr - amountInr) < 0.01 }?.converted
    }

    private fun isConvertedCurrency(code: String): Boolean =
        code.trim().uppercase(Locale.US) != DEFAULT_CURRENCY

    private fun formatWithSymbol(symbol: String, amount: Double, code: String): String {
        // A zero-decimal currency such as JPY formats with %.0f, and USD with %.2f.
        val decimals = fractionDigitsOf(code)
        return "$symbol${"%.${decimals}f".format(Locale.US, amount)}"
    }

    /**
     * Codes the JDK rejects fall back to 2 digits; the JDK's -1 for currencies without a fraction
     * concept is raised to 0.
     */
    private fun fractionDigitsOf(code: String): Int =
        runCatching { Currency.getInstance(code).defaultFractionDigits }.getOrDefault(2).coerceAtLeast(0)

    /**
     * Example: 2 digits give 100, 3 give 1000, and 0 gives 1.
     */
    private fun subunitFactorFor(decimals: Int): Int =
        if (decimals <= 0) 1 else 10.0.pow(decimals).toInt()

    /**
     * Unknown codes use the code itself as the name.
     */
    private fun currencyNameOf(code: String): String =
        runCatching { Currency.getInstance(code).getDisplayName(Locale.US) }.getOrDefault(code)

    private fun defaultSymbolFor(code: String): String =
        runCatching { Currency.getInstance(code).getSymbol(Locale.US) }
            .getOrDefault(if (code == DEFAULT_CURRENCY) DEFAULT_SYMBOL else "$code ")
}
