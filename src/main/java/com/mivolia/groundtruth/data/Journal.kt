package com.mivolia.groundtruth.data

/**
 * The whole journal as held in memory while unlocked; Models.kt reads and writes it as JSON.
 */
data class Journal(
    val places: List<Place> = emptyList(),
    val visits: List<Visit> = emptyList(),
)
