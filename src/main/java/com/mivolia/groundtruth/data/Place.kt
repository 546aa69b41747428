package com.mivolia.groundtruth.data

/**
 * A named location with optional coordinates; visits refer to it by id.
 */
data class Place(
    val id: String,
    val name: String,
    val tag: String,
    val latitude: Double?,
    val longitude: Double?,
    val createdAt: Long,
    val updatedAt: Long,
)
