/*
 * Plain value record tying a timestamp, tag, notes, optional coordinates and photo ids to a place
 * id.
 */
package com.mivolia.groundtruth.data

data class Visit(
    val id: String,
    val placeId: String,
    val capturedAt: Long,
    val tag: String,
    val notes: String,
    val latitude: Double?,
    val longitude: Double?,
    val photoIds: List<String>,
)
