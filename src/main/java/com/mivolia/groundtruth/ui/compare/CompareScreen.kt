/*
 * Draws a screen comparing a place's latest visit with the one before it. The top bar's back arrow
 * calls onBack, and a scrolling column below it holds the rest. Each visit appears with its time,
 * tag and photos, followed by the photo ids added and dropped between the two visits and the note
 * lines from the given diff. Bitmaps come only from the caller's photo function, which PhotoRow
 * calls once for each id it composes.
 */
package com.mivolia.groundtruth.ui.compare

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivolia.groundtruth.R
import com.mivolia.groundtruth.data.NoteDiff
import com.mivolia.groundtruth.data.Place
import com.mivolia.groundtruth.data.Visit
import com.mivolia.groundtruth.ui.theme.Danger
import com.mivolia.groundtruth.ui.theme.Ink
import com.mivolia.groundtruth.ui.theme.Muted
import com.mivolia.groundtruth.ui.theme.Paper
import com.mivolia.groundtruth.ui.theme.PaperDark
import com.mivolia.groundtruth.ui.theme.Sage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The format uses the device's default time zone. Locale.US fixes the digits and separators
 * whatever the device language is. capturedAt is read as epoch milliseconds through Date(long).
 */
private val whenFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

/**
 * Shows the latest visit of a place against the previous one: both visits
 * with their photos, new photos separated from missing photos, and the
 * notes diffed line by line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompareScreen(
    place: Place,
    current: Visit?,
    previous: Visit?,
    diff: NoteDiff?,
    photo: (String) -> Bitmap?,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {},
            navigationIcon = { IconButton(onClick = onBack) { Back() } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Paper, titleContentColor = Ink),
        )
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(place.name, style = MaterialTheme.typography.titleLarge)
            // Both coordinates are needed, as on the place detail.
            if (place.latitude == null || place.longitude == null) {
                Text(stringResource(R.string.compare_no_pin), color = Muted)
            }
            Spacer(Modifier.height(12.dp))

            // return@Column leaves only the inner scrolling Column's lambda. The top bar, place
            // name and pin note stay on screen, and nothing below this point is composed until
            // both visits are non-null.
            if (current == null || previous == null) {
                Text(stringResource(R.string.compare_need_two), color = Muted)
                return@Column
            }

            // ── This visit ──────────────────────────────────────────────
            Text(
                stringResource(R.string.compare_this) + " · " + whenFmt.format(Date(current.capturedAt)),
                color = Sage,
            )
            Text(current.tag)
            PhotoRow(current.photoIds, photo)

            Spacer(Modifier.height(16.dp))

            // ── Last visit ──────────────────────────────────────────────
            Text(
                stringResource(R.string.compare_last) + " · " + whenFmt.format(Date(previous.capturedAt)),
                color = Sage,
            )
            Text(previous.tag)
            PhotoRow(previous.photoIds, photo)

            Spacer(Modifier.height(16.dp))

            // ── Photos: what's new, what's gone ─────────────────────────
            Text(stringResource(R.string.compare_new_photos), style = MaterialTheme.typography.titleMedium)
            // Subtracting a Set from a List keeps the order of current.photoIds. For example,
            // current [a, b, c] with previous [b] gives [a, c]. When nothing is new the heading
            // still shows, above an empty row.
            PhotoRow(current.photoIds - previous.photoIds.toSet(), photo)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.compare_missing_photos), style = MaterialTheme.typography.titleMedium)
            // This is the reverse subtraction: ids on the last visit that this visit lacks.
            // Previous [a, b] with current [b, c] gives [a].
            PhotoRow(previous.photoIds - current.photoIds.toSet(), photo)

            Spacer(Modifier.height(16.dp))

            // ── Notes diff ──────────────────────────────────────────────
            if (diff != null && diff.changed) {
                Text(stringResource(R.string.compare_notes_changed), color = Danger)
                if (diff.added.isNotEmpty()) {
                    Text(stringResource(R.string.compare_added_lines), color = Sage)
                    diff.added.forEach { Text("+ $it") }
                }
                if (diff.removed.isNotEmpty()) {
                    Text(stringResource(R.string.compare_removed_lines), color = Danger)
                    // The prefix is the Unicode minus sign, not an ASCII hyphen, so it lines up in
                    // width with the "+" used for added lines.
                    diff.removed.forEach { Text("− $it") }
                }
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.compare_this), color = Muted)
                // ifBlank puts a dash in place of notes that are empty or only whitespace, so the
                // label is never followed by an empty line.
                Text(current.notes.ifBlank { "—" })
                Text(stringResource(R.string.compare_last), color = Muted)
                Text(previous.notes.ifBlank { "—" })
            } else {
                Text(stringResource(R.string.compare_notes_same), color = Sage)
            }
        }
    }
}

@Composable
internal fun PhotoRow(ids: List<String>, photo: (String) -> Bitmap?) {
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // photo(id) runs again each time an item recomposes, because its result is not remembered.
        // Each item is keyed only by its position in ids.
        items(ids) { id ->
            val img = photo(id)
            if (img != null) {
                Image(
                    bitmap = img.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // A null bitmap is drawn as a blank tile of the same 120dp size and corner shape,
                // so the row keeps its spacing and the tile count still matches the ids.
                Box(Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)).background(PaperDark))
            }
        }
    }
}

/** The back arrow of the top bar, as the place detail draws it. */
@Composable
private fun Back() {
    // The back string doubles as the icon's content description, so screen readers announce the
    // arrow.
    Icon(Icons.Filled.ArrowBack, stringResource(R.string.back))
}
