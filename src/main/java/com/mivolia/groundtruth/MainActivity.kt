/*
 * Hosts the app's single activity and its Compose UI. GroundTruthRoot chooses a whole screen from
 * the view model's gate, and once the gate is open, OpenApp routes between a comparison, a place
 * detail and three tabs. The capture form's text, photo list, timestamp and pending camera file
 * live in remembered local state, not in the view model. Photos go from the camera contract into
 * cache files, build up in that list, and are handed to saveVisit; the cache copies are deleted
 * after a successful save or when removed from the form. The permission launchers feed back into
 * this flow: a camera grant starts a capture, and a location result is pushed to the view model.
 */
package com.mivolia.groundtruth

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mivolia.groundtruth.location.GpsPin
import com.mivolia.groundtruth.ui.capture.CaptureScreen
import com.mivolia.groundtruth.ui.compare.CompareScreen
import com.mivolia.groundtruth.ui.places.PlaceDetailScreen
import com.mivolia.groundtruth.ui.places.PlacesScreen
import com.mivolia.groundtruth.ui.settings.SettingsScreen
import com.mivolia.groundtruth.ui.theme.GroundTruthTheme
import com.mivolia.groundtruth.ui.unlock.SetupScreen
import com.mivolia.groundtruth.ui.unlock.UnlockScreen
import java.io.File

/**
 * Starts one camera capture if the permission is already held, and otherwise only requests the
 * permission; after a grant, the capture starts from cameraPermLauncher's callback in OpenApp, not
 * from here.
 */
private fun takePhoto(
    context: android.content.Context,
    cameraLauncher: ActivityResultLauncher<Uri>,
    cameraPermLauncher: ActivityResultLauncher<String>,
    setPending: (File?) -> Unit,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED
    ) {
        // The file lives under cacheDir/capture and is exposed through FileProvider with the
        // authority packageName + ".files", so a provider with that authority must cover this
        // directory; the camera app writes into the file through the URI.
        val dir = File(context.cacheDir, "capture").apply { mkdirs() }
        val out = File(dir, "cap_${System.currentTimeMillis()}.jpg")
        // Set before launching because the TakePicture contract returns only a boolean, so the
        // result callback reads pendingPhoto to know which file to check or delete.
        setPending(out)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", out)
        cameraLauncher.launch(uri)
    } else {
        // Starts no capture itself; a denial leaves nothing pending.
        cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }
}

private fun requestLocation(
    permLauncher: ActivityResultLauncher<Array<String>>,
) {
    // Asks for both fine and coarse location. The user may grant only coarse, which does not count
    // as granted below, since the pin comes from the GPS provider.
    permLauncher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ),
    )
}

/**
 * Holds only the view model, obtained through viewModels() so it outlives configuration changes,
 * and sets the Compose content.
 */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GroundTruthTheme { GroundTruthRoot(vm) } }
    }
}

@Composable
fun GroundTruthRoot(vm: AppViewModel) {
    // Gate selects the entire screen, and nothing is drawn while it is Loading; setup and unlock
    // callbacks go directly to the view model.
    val state by vm.state.collectAsStateWithLifecycle()

    when (state.gate) {
        Gate.Loading -> Unit
        Gate.Setup -> SetupScreen(
            errorCode = state.setupError,
            busy = state.busy,
            onSave = vm::setup,
        )

        // Only whether unlockError is set is passed on, so the unlock screen cannot tell one
        // unlock error from another.
        Gate.Locked -> UnlockScreen(
            error = state.unlockError != null,
            busy = state.busy,
            onUnlock = vm::unlock,
        )

        Gate.Open -> OpenApp(vm, state)
    }
}

@Composable
private fun OpenApp(
    vm: AppViewModel,
    state: UiState,
) {
    // Used for the camera permission check, the cache directory, FileProvider URIs and GpsPin's
    // permission check.
    val context = LocalContext.current

    // Capture form state.
    var placeName by remember { mutableStateOf("") }
    var tag by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Cache files that belong to the current unsaved visit, kept in the order they were captured.
    var photosState by remember { mutableStateOf<List<File>>(emptyList()) }
    var captureError by remember { mutableStateOf<String?>(null) }
    // Capture time shown on the form and saved with the visit; it is reset when the Capture tab is
    // tapped and after a successful save, not at the moment of saving.
    var captureStamp by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The file the camera is currently writing, or null; the camera callback always clears it.
    var pendingPhoto by remember { mutableStateOf<File?>(null) }

    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val file = pendingPhoto
        pendingPhoto = null
        // Keeps the photo only if the camera reported success and the file exists with data; a
        // cancelled or failed capture can leave an empty or missing file, and that file is deleted
        // so the cache does not collect leftovers.
        if (ok && file != null && file.exists() && file.length() > 0) {
            // Assigns a new list so Compose sees the change; a kept photo also clears whatever
            // validation message was showing.
            photosState = photosState + file
            captureError = null
        } else {
            file?.delete()
        }
    }

    // Reached only when takePhoto found no camera permission; on a grant it repeats takePhoto's
    // file and launch steps, with the same directory, naming and authority.
    val cameraPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Re-launch after permission granted.
            val dir = File(context.cacheDir, "capture").apply { mkdirs() }
            val out = File(dir, "cap_${System.currentTimeMillis()}.jpg")
            pendingPhoto = out
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", out)
            cameraLauncher.launch(uri)
        }
    }

    // GpsPin decides what counts as granted: the fine grant alone, not coarse.
    val locationPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Ignores the per-permission result map and re-checks the actual grant, so coarse-only
        // grants are reported as not granted.
        vm.setLocationGranted(GpsPin.hasPermission(context))
    }

    // A null URI means the user cancelled the document picker, and nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null) vm.exportTo(uri) { }
    }

    val selectedPlaceId = state.selectedPlaceId
    val comparing = state.comparing

    Scaffold(
        bottomBar = {
            // Hide tabs when drilled into a detail screen.
            if (selectedPlaceId == null) {
                NavigationBar {
                    NavigationBarItem(
                        selected = state.tab == Tab.Places,
                        onClick = { vm.setTab(Tab.Places) },
                        icon = {},
                        label = { Text(stringResource(R.string.nav_places)) },
                    )
                    // Tapping Capture restamps the time on every tap, even when that tab is
                    // already selected.
                    NavigationBarItem(
                        selected = state.tab == Tab.Capture,
                        onClick = {
                            captureStamp = System.currentTimeMillis()
                            vm.setTab(Tab.Capture)
                        },
                        icon = {},
                        label = { Text(stringResource(R.string.nav_capture)) },
                    )
                    NavigationBarItem(
                        selected = state.tab == Tab.Settings,
                        onClick = { vm.setTab(Tab.Settings) },
                        icon = {},
                        label = { Text(stringResource(R.string.nav_settings)) },
                    )
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Branch order matters: comparing and detail both need selectedPlaceId, so comparing
            // must be checked first, and the tabs are reached only when no place is selected.
            when {
                comparing && selectedPlaceId != null -> {
                    // If the place lookup returns null, the box stays empty while selectedPlaceId
                    // is still set.
                    val place = vm.place(selectedPlaceId)
                    val pair = vm.lastTwo(selectedPlaceId)
                    if (place != null) {
                        CompareScreen(
                            place = place,
                            current = pair?.first,
                            previous = pair?.second,
                            diff = vm.noteDiff(selectedPlaceId),
                            photo = vm::photoBitmap,
                            onBack = vm::closeCompare,
                        )
                    }
                }

                // Detail screen for the selected place; onCompare switches to the comparison
                // branch above through the view model's state.
                selectedPlaceId != null -> {
                    val place = vm.place(selectedPlaceId)
                    if (place != null) {
                        PlaceDetailScreen(
                            place = place,
                            visits = vm.visitsFor(selectedPlaceId),
                            photo = vm::photoBitmap,
                            onBack = vm::closePlace,
                            onCompare = { vm.openCompare(selectedPlaceId) },
                        )
                    }
                }

                state.tab == Tab.Places -> PlacesScreen(
                    places = vm.placesFiltered(),
                    visits = state.visits,
                    search = state.search,
                    onSearch = vm::setSearch,
                    onOpen = vm::openPlace,
                )

                // The captureError codes "photo", "place" and "tag" map to string resources here,
                // and any other value shows no error.
                state.tab == Tab.Capture -> CaptureScreen(
                    placeName = placeName,
                    onPlaceName = { placeName = it },
                    tag = tag,
                    onTag = { tag = it },
                    notes = notes,
                    onNotes = { notes = it },
                    photos = photosState,
                    onRemovePhoto = { f ->
                        f.delete()
                        photosState = photosState.filterNot { it == f }
                    },
                    pinStatus = state.pinStatus,
                    timestamp = captureStamp,
                    error = when (captureError) {
                        "photo" -> stringResource(R.string.capture_need_photo)
                        "place" -> stringResource(R.string.capture_need_place)
                        "tag" -> stringResource(R.string.capture_need_tag)
                        else -> null
                    },
                    busy = state.busy,
                    locationGranted = state.locationGranted,
                    onRequestLocation = { requestLocation(locationPermLauncher) },
                    onTakePhoto = {
                        takePhoto(
                            context = context,
                            cameraLauncher = cameraLauncher,
                            cameraPermLauncher = cameraPermLauncher,
                            setPending = { pendingPhoto = it },
                        )
                    },
                    onSave = {
                        when {
                            // Only the first failing check is reported, in the order photo, place,
                            // tag; with no photos and a blank place name, the error shown is
                            // "photo".
                            photosState.isEmpty() -> captureError = "photo"
                            placeName.isBlank() -> captureError = "place"
                            tag.isBlank() -> captureError = "tag"
                            else -> {
                                // On failure the callback does nothing, so the form and its cache
                                // files stay in place for another attempt.
                                vm.saveVisit(
                                    placeName = placeName,
                                    tag = tag,
                                    notes = notes,
                                    photoFiles = photosState,
                                    capturedAt = captureStamp,
                                ) { ok ->
                                    if (ok) {
                                        // Delete the captured originals from the cache.
                                        photosState.forEach { it.delete() }
                                        // Clears the whole form after the cache files have been
                                        // deleted, so photosState never points at deleted files.
                                        photosState = emptyList()
                                        placeName = ""
                                        tag = ""
                                        notes = ""
                                        captureError = null
                                        captureStamp = System.currentTimeMillis()
                                    }
                                }
                            }
                        }
                    },
                )

                // Export goes through the document picker with a suggested file name, and the
                // chosen URI arrives in exportLauncher's callback.
                state.tab == Tab.Settings -> SettingsScreen(
                    versionName = "1.0.0-debug",
                    locationGranted = state.locationGranted,
                    exportMessage = state.exportMessage,
                    onRequestLocation = { requestLocation(locationPermLauncher) },
                    onExport = {
                        exportLauncher.launch("ground-truth-export.gt1")
                    },
                    onWipe = vm::wipeFromSettings,
                )
            }
        }
    }
}
