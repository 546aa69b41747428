/*
 * Compose UI for recording a capture: a top bar over a scrolling form with the capture time,
 * location-pin state, a photo strip, three text fields, an optional error line and a save button.
 * CaptureScreen keeps no state of its own, so it reads every value from its parameters and sends
 * every edit or tap back through a callback. A field therefore changes only when the caller passes
 * the new value back in. Each photo in the strip is drawn by PhotoThumb, whose remove tap reaches
 * onRemovePhoto with that photo's File.
 */
package com.mivolia.groundtruth.ui.capture

import android.graphics.BitmapFactory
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.mivolia.groundtruth.PinStatus
import com.mivolia.groundtruth.R
import com.mivolia.groundtruth.ui.theme.Danger
import com.mivolia.groundtruth.ui.theme.Ink
import com.mivolia.groundtruth.ui.theme.Muted
import com.mivolia.groundtruth.ui.theme.Paper
import com.mivolia.groundtruth.ui.theme.PaperDark
import com.mivolia.groundtruth.ui.theme.Sage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The capture screen: shows the capture time and pin status, takes photos,
 * and collects a place name, tag and notes.
 *
 * Stateless composable: all values and callbacks come from the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaptureScreen(
    placeName: String,
    onPlaceName: (String) -> Unit,
    tag: String,
    onTag: (String) -> Unit,
    notes: String,
    onNotes: (String) -> Unit,
    photos: List<File>,
    onRemovePhoto: (File) -> Unit,
    pinStatus: PinStatus,
    timestamp: Long,
    error: String?,
    busy: Boolean,
    locationGranted: Boolean,
    onRequestLocation: () -> Unit,
    onTakePhoto: () -> Unit,
    onSave: () -> Unit,
) {
    // A new formatter is built on each recomposition. The pattern gives minute precision on a
    // 24-hour clock and drops seconds. Locale.US keeps the digits the same whatever the device
    // language.
    val whenFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.capture_title), color = Ink) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Paper, titleContentColor = Ink),
        )
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // timestamp is read as epoch milliseconds, as Date(Long) expects. It is shown in the
            // JVM default time zone, because the formatter sets none.
            Text(
                text = "${stringResource(R.string.capture_time)}: ${whenFmt.format(Date(timestamp))}",
                color = Muted,
            )
            Spacer(Modifier.height(8.dp))
            // As a when expression without else, this must cover every PinStatus value; Waiting
            // and Unknown share one text.
            val pinText = when (pinStatus) {
                PinStatus.Off -> stringResource(R.string.capture_pin_off)
                PinStatus.Waiting, PinStatus.Unknown -> stringResource(R.string.capture_pin_on)
                PinStatus.Got -> stringResource(R.string.capture_pin_got)
                PinStatus.Miss -> stringResource(R.string.capture_pin_miss)
            }
            Text(text = pinText, color = Muted)

            // The permission button shows only while the caller reports no location grant, and
            // goes away once locationGranted turns true.
            if (!locationGranted) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onRequestLocation) {
                    Text(stringResource(R.string.capture_location_allow))
                }
            }

            Spacer(Modifier.height(12.dp))
            // With no photos, a single full-width filled button takes the first one. From one
            // photo on, the thumbnails, an outlined add button and a count replace it.
            if (photos.isEmpty()) {
                Button(
                    onClick = onTakePhoto,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Sage),
                ) {
                    Text(stringResource(R.string.capture_photo))
                }
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each item is keyed by absolute path, so a thumbnail's remembered bitmap
                    // stays with its file when others are removed. Paths must be unique in photos,
                    // since LazyRow throws on duplicate keys.
                    items(photos, key = { it.absolutePath }) { photo ->
                        PhotoThumb(photo = photo, onRemove = { onRemovePhoto(photo) })
                    }
                }
                OutlinedButton(onClick = onTakePhoto, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.capture_add_photo))
                }
                // photos.size is passed as the format argument of the count string.
                Text(text = stringResource(R.string.capture_photos, photos.size), color = Muted)
            }

            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = placeName,
                onValueChange = onPlaceName,
                label = { Text(stringResource(R.string.capture_place)) },
                placeholder = { Text(stringResource(R.string.capture_place_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Commas become spaces, leading whitespace is cut and the result is capped at 40
            // characters before it reaches onTag. For example ",, park" becomes "   park" and then
            // "park". Trailing spaces are kept.
            OutlinedTextField(
                value = tag,
                onValueChange = { onTag(it.replace(',', ' ').trimStart().take(40)) },
                label = { Text(stringResource(R.string.capture_tag)) },
                placeholder = { Text(stringResource(R.string.capture_tag_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Unlike the other two fields this one is not singleLine, so it takes line breaks
            // within a fixed 140dp height.
            OutlinedTextField(
                value = notes,
                onValueChange = onNotes,
                label = { Text(stringResource(R.string.capture_notes)) },
                placeholder = { Text(stringResource(R.string.capture_notes_hint)) },
                modifier = Modifier.fillMaxWidth().height(140.dp),
            )

            // A null error hides both the message and its spacer.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = Danger)
            }

            Spacer(Modifier.height(16.dp))
            // busy disables only this button, so onSave cannot fire again while the caller reports
            // work in progress. The fields and photo controls stay active.
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = Sage),
            ) { Text(stringResource(R.string.capture_save)) }
        }
    }
}

/**
 * A captured photo, decoded at a quarter of its size, with a control that drops it. A file that
 * does not decode shows a plain box instead.
 */
@Composable
private fun PhotoThumb(photo: File, onRemove: () -> Unit) {
    // Keyed on photo, the decode runs when the thumbnail first composes and again only for a
    // different File. inSampleSize 4 quarters each side: a 4000x3000 image decodes to 1000x750,
    // one sixteenth of the pixels. decodeFile returns null when the file cannot be decoded.
    val bitmap = remember(photo) {
        BitmapFactory.decodeFile(photo.absolutePath, BitmapFactory.Options().apply { inSampleSize = 4 })
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (bitmap != null) {
            // Crop fills the 96dp square and cuts off the edges of images that are not square.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The fallback box has the same size and shape as an image, so the strip keeps its
            // layout.
            Box(Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)).background(PaperDark))
        }
        // This only calls onRemove; the photo leaves the strip once the caller drops it from
        // photos.
        TextButton(onClick = onRemove) { Text(stringResource(R.string.capture_remove_photo), color = Danger) }
    }
}
