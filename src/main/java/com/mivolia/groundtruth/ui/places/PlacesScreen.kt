/*
 * Shows a searchable list of places and a detail screen for a single place with its visits. Both
 * screens hold no state of their own. The caller owns the search text and the list of places, gets
 * each keystroke through onSearch, and gets the id of a tapped row through onOpen. Nothing here
 * filters by the search text. It is used only to choose which empty-list message appears. The
 * detail screen enables comparison once two visits exist and fetches each photo bitmap through the
 * supplied lookup.
 */
package com.mivolia.groundtruth.ui.places

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivolia.groundtruth.R
import com.mivolia.groundtruth.data.Place
import com.mivolia.groundtruth.data.Visit
import com.mivolia.groundtruth.ui.compare.PhotoRow
import com.mivolia.groundtruth.ui.theme.Ink
import com.mivolia.groundtruth.ui.theme.Muted
import com.mivolia.groundtruth.ui.theme.Paper
import com.mivolia.groundtruth.ui.theme.Sage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every VisitRow shares this one formatter. Locale.US keeps the digits ASCII, and the device's
 * default time zone applies because none is set.
 */
private val whenFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlacesScreen(
    places: List<Place>,
    visits: List<Visit>,
    search: String,
    onSearch: (String) -> Unit,
    onOpen: (String) -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(stringResource(R.string.places_title)) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Paper, titleContentColor = Ink))
        OutlinedTextField(
            value = search, onValueChange = onSearch, singleLine = true,
            label = { Text(stringResource(R.string.places_search)) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // A blank or whitespace-only search selects the plain empty message. Any other search text
        // means the caller's filtering found nothing.
        if (places.isEmpty()) {
            Text(
                if (search.isBlank()) stringResource(R.string.places_empty)
                else stringResource(R.string.places_empty_search),
                color = Muted, modifier = Modifier.padding(24.dp)
            )
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying rows by place id keeps each row attached to its place when the list
                // changes. Compose rejects duplicate keys, so ids must be unique.
                items(places, key = { it.id }) { p ->
                    PlaceRow(place = p, visits = visits, onOpen = onOpen)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaceDetailScreen(
    place: Place,
    visits: List<Visit>,
    photo: (String) -> Bitmap?,
    onBack: () -> Unit,
    onCompare: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(place.name) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.back)) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Paper, titleContentColor = Ink)
        )
        Column(Modifier.padding(16.dp)) {
            Text(place.tag, color = Sage)
            // A pin needs both coordinates, so a place with only one of them is treated as
            // unpinned.
            if (place.latitude != null && place.longitude != null) {
                Text(
                    String.format(Locale.US, "%.5f, %.5f", place.latitude, place.longitude),
                    color = Muted
                )
            } else {
                Text(stringResource(R.string.compare_no_pin), color = Muted)
            }
            Spacer(Modifier.height(12.dp))
            // The same two-visit threshold appears in the enabled flag and in the hint below, so
            // change both together.
            Button(
                onClick = onCompare, enabled = visits.size >= 2,
                colors = ButtonDefaults.buttonColors(containerColor = Sage)
            ) { Text(stringResource(R.string.compare_open)) }
            if (visits.size < 2) {
                Text(stringResource(R.string.compare_need_two), color = Muted,
                    modifier = Modifier.padding(top = 8.dp))
            }
        }
        // Visits appear in the order the caller supplies them. This screen does not check that
        // they belong to this place.
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying by visit id likewise requires every visit id to be unique within the list.
            items(visits, key = { it.id }) { v -> VisitRow(visit = v, photo = photo) }
        }
    }
}

/** One place in the list: name, tag, its visit count among [visits], and whether it has a pin. */
@Composable
private fun PlaceRow(place: Place, visits: List<Visit>, onOpen: (String) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onOpen(place.id) }
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(place.name, style = MaterialTheme.typography.titleMedium)
        Text(place.tag, color = Sage)
        // Counts the visits whose placeId matches this place. Each row scans the whole list, so
        // the work grows with places times visits.
        Text(stringResource(R.string.visit_count, visits.count { it.placeId == place.id }), color = Muted)
        // Uses the same rule as the detail screen, where a missing latitude or longitude shows the
        // no-pin note.
        if (place.latitude == null || place.longitude == null) {
            Text(stringResource(R.string.places_no_pin), color = Muted)
        }
    }
}

/** One visit of a place: time, tag, notes and photos, drawn as the compare screen draws them. */
@Composable
private fun VisitRow(visit: Visit, photo: (String) -> Bitmap?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // capturedAt is passed to Date as milliseconds since the epoch.
        Text(whenFmt.format(Date(visit.capturedAt)), color = Muted)
        Text(visit.tag, color = Sage)
        Text(visit.notes)
        Spacer(Modifier.height(4.dp))
        // The lookup may return null for a photo id, and PhotoRow receives it unchanged.
        PhotoRow(visit.photoIds, photo)
    }
}
