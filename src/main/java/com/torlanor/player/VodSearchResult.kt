package com.torlanor.player

import org.json.JSONObject

/**
 * A snapshot of a films or series search. The provider scan's fields (indexed, indexTotal,
 * serverMissing, indexPaused) stay 0 and "" when no provider scan ran.
 */
data class VodSearchResult(
    val items: List<JSONObject>,
    val scanned: Int,
    val unknown: Int,
    val failures: Int,
    val capped: Boolean,
    val partial: Boolean,
    val discoveryInProgress: Boolean,
    val discovery: String,
    val indexed: Int,
    val indexTotal: Int,
    val serverMissing: Int,
    val indexPaused: String,
) {
    /**
     * A complementary analysis could still learn something: titles the provider scan has not
     * reviewed yet or, without a scan, titles lacking the cast or year the filters need. Titles
     * already reviewed without them are not offered again.
     */
    val canComplete: Boolean get() = discoveryInProgress || (indexTotal == 0 && unknown > 0)
}
