/*
 * Turns a sellable's pricings array into display strings: entries with zero or missing amounts are
 * dropped, and amounts are read as hundredths.
 */
package com.taldevik.launcher.stores.gamejolt

import java.util.Locale

import org.json.JSONObject

/**
 * Game Jolt pricing from a SELLABLE object: pick the `pricings` entries with
 * a positive amount; a `promotional` one is the FINAL price and its sibling
 * the ORIGINAL.
 */
object GameJoltPricing {

    class Price(val final: String, val original: String, val discount: Int)

    fun of(sellable: JSONObject?): Price? {
        val pricings = sellable?.optJSONArray("pricings") ?: return null
        val options = buildList {
            for (i in 0 until pricings.length()) {
                val option = pricings.optJSONObject(i) ?: continue
                if (option.optLong("amount") > 0) add(option)
            }
        }
        val promo = options.firstOrNull { it.optBoolean("promotional") }
        /**
         * With no promotional entry, the first regular entry becomes the final price; no positive
         * entry at all yields null.
         */
        val final = promo ?: options.firstOrNull { !it.optBoolean("promotional") } ?: return null
        /**
         * An original price appears only beside a promotion that is cheaper, so the discount stays
         * 0 otherwise.
         */
        val original = options.firstOrNull { !it.optBoolean("promotional") }
            ?.takeIf { promo != null && it.optLong("amount") > final.optLong("amount") }
        /**
         * Rounds to the nearest percent: high 1000 and final 750 give (250*100+500)/1000 = 25.
         */
        val pct = if (original == null) 0 else {
            val high = original.optLong("amount")
            (((high - final.optLong("amount")) * 100 + high / 2) / high).toInt()
        }
        return Price(format(final), original?.let(::format) ?: "", pct)
    }

    private fun format(pricing: JSONObject): String {
        val whole = String.format(Locale.US, "%.2f", pricing.optLong("amount") / 100.0)
        val currency = pricing.optString("currency_code")
            .takeIf { it.isNotBlank() && it != "null" && !it.equals("USD", ignoreCase = true) }
        // A blank, "null" or USD code gets a leading dollar sign, so 1999 becomes "$19.99"; other
        // codes trail, as in "19.99 EUR".
        return if (currency == null) "\$$whole" else "$whole $currency"
    }
}
