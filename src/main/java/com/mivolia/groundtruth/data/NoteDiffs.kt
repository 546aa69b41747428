/*
 * Reports which trimmed, non-blank lines were added or removed between two note texts.
 */
package com.mivolia.groundtruth.data

/**
 * Pure line-set diff between a note's previous and current text.
 */
object NoteDiffs {
    fun diff(previous: String, current: String): NoteDiff {
        if (previous == current) return NoteDiff(false, emptyList(), emptyList())
        // Only membership is compared, so reordering "a\nb" to "b\na" gives changed true with
        // empty added and removed lists.
        val oldLines = previous.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val newLines = current.lines().map { it.trim() }.filter { it.isNotEmpty() }
        return NoteDiff(
            changed = true,
            removed = oldLines.filterNot { it in newLines },
            added = newLines.filterNot { it in oldLines },
        )
    }
}
