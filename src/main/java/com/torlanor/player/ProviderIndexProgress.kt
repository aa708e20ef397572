package com.torlanor.player

/**
 * Progress of the provider scan: titles in the view, titles with a current review, reviewed
 * titles still lacking the cast or year asked for, failed fetches, and the warning shown when the
 * scan paused ("" otherwise).
 */
data class ProviderIndexProgress(
    val total: Int,
    val reviewed: Int,
    val missing: Int,
    val failures: Int,
    val paused: String,
)
