package com.torlanor.player

/**
 * What a films or series search asks of the catalogue. title and actor are normalised; actorIds
 * and yearIds come from the stored facts, credits from the actor's filmography. The refs map each
 * id to the stamp its fact was stored under ("" when unstamped).
 */
data class VodSearchCriteria(
    val title: String = "",
    val actor: String = "",
    val year: String = "",
    val actorIds: Set<String> = emptySet(),
    val yearIds: Set<String> = emptySet(),
    val credits: List<VodSearchCredit> = emptyList(),
    val actorRefs: Map<String, String> = emptyMap(),
    val yearRefs: Map<String, String> = emptyMap(),
    // One page of catalogue groups; a full page tells VodAdvancedSearch that more may match.
    val limit: Int = 1_000,
)
