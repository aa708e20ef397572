package com.torlanor.player

import org.json.JSONObject

/**
 * A snapshot of a films or series search. The provider fields stay 0 and "" when no provider scan
 * ran.
 */
data class VodSearchResult(
    val results: List<JSONObject>,
    val scanned: Int,
    val unresolved: Int,
    val failures: Int,
    val truncated: Boolean,
    val partial: Boolean,
    val discoveryInProgress: Boolean,
    val discoveryState: String,
    val providerScanned: Int,
    val providerTotal: Int,
    val providerMissing: Int,
    val providerPaused: String,
) {
    val items: List<JSONObject> get() = results
    val capped: Boolean get() = truncated
    val indexPaused: String get() = providerPaused
    val indexed: Int get() = providerScanned
    val indexTotal: Int get() = providerTotal
    val serverMissing: Int get() = providerMissing
    val discovery: String get() = discoveryState
    val unknown: Int get() = unresolved
    /**
     * A complementary analysis could still learn something: titles the provider scan has not
     * reviewed yet or, without a scan, titles lacking the cast or year the filters need. Titles
     * already reviewed without them are not offered again.
     */
    val canComplete: Boolean get() = discoveryInProgress || (providerTotal == 0 && unresolved > 0)
}
