package com.mivolia.groundtruth.data

/** Result of comparing two versions of a note's text. */
data class NoteDiff(
    val changed: Boolean,
    val added: List<String>,
    val removed: List<String>,
)
