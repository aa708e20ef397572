package com.torlanor.player

/**
 * Watches a catalogue download: criteria() is read while rows arrive, preview() receives the
 * provisional matches.
 */
class VodDownloadObserver(
    val criteria: () -> VodSearchCriteria,
    val preview: (VodDownloadProgress) -> Unit,
)
