/*
 * Holds the app's UI state in one StateFlow and routes each screen action through it: first-run
 * PIN setup, unlock, tab and place navigation, location pins, visit capture, export and wipe.
 * Heavy work such as key derivation and file reads and writes runs on the Default or IO
 * dispatchers inside viewModelScope. Afterwards, refresh copies the journal's places and visits
 * back into the state. The journal becomes readable once setup or a successful unlock hands it a
 * key, and the PIN kept from that moment is what export uses. Wiping zeroes that PIN, erases the
 * journal and PIN stores, clears capture files and drops cached bitmaps.
 */
package com.mivolia.groundtruth

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mivolia.groundtruth.data.ExportWriter
import com.mivolia.groundtruth.data.NoteDiff
import com.mivolia.groundtruth.data.NoteDiffs
import com.mivolia.groundtruth.data.Place
import com.mivolia.groundtruth.data.UnlockResult
import com.mivolia.groundtruth.data.Visit
import com.mivolia.groundtruth.location.GpsPin
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the session secrets and exposes a single UiState. Wipe clears secrets first,
 * then files, then in-memory caches.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The Application is cast to GroundTruthApp to reach its journal and pins objects, and the
     * cast throws if the app runs under any other Application class.
     */
    private val app = application as GroundTruthApp
    /**
     * Every change goes through update, so the location callback and coroutines don't overwrite
     * each other's fields; outside code sees only the read-only state.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /** Session PIN, kept for export. */
    private var sessionPin: CharArray? = null

    init {
        // The first gate depends on whether a PIN has already been stored, and the current
        // location permission is recorded so the capture screen starts in sync.
        _state.update {
            it.copy(
                gate = if (app.pins.isSetup()) Gate.Locked else Gate.Setup,
                locationGranted = GpsPin.hasPermission(app),
            )
        }
    }

    // --- search / derived -------------------------------------------------

    fun placesFiltered(): List<Place> = app.journal.search(_state.value.search)

    fun visitsFor(placeId: String): List<Visit> = app.journal.visitsFor(placeId)

    /**
     * Returns null both for a null id and for an id with no matching place.
     */
    fun place(id: String?): Place? = app.journal.journal.places.firstOrNull { it.id == id }

    /** Two most recent visits, newest first. */
    fun lastTwo(placeId: String): Pair<Visit, Visit>? {
        // Index 0 is taken as the newer visit, so this relies on visitsFor listing visits newest
        // first; with zero or one visit there is nothing to compare.
        val all = visitsFor(placeId)
        if (all.size < 2) return null
        return all[0] to all[1] // newest, earlier
    }

    fun noteDiff(placeId: String): NoteDiff? {
        // The older visit's notes are the previous side and the newer visit's notes the current
        // side, so the diff reads as what changed since the last visit.
        val (newer, earlier) = lastTwo(placeId) ?: return null
        return NoteDiffs.diff(previous = earlier.notes, current = newer.notes)
    }

    // --- first-run / unlock ----------------------------------------------

    fun setup(pin: String, pin2: String, emergency: String, emergency2: String) {
        // Checks run in a fixed order and stop at the first failure: a 3-character PIN reports
        // "short" even if its confirmation also differs, and "same" is only reached once both
        // pairs match.
        if (pin.length !in 4..8 ||
            emergency.length !in 4..8
        ) {
            _state.update { it.copy(setupError = "short") }
            return
        }
        if (pin != pin2) {
            _state.update { it.copy(setupError = "mismatch") }
            return
        }
        if (emergency != emergency2) {
            _state.update { it.copy(setupError = "emergency_mismatch") }
            return
        }
        if (pin == emergency) {
            _state.update { it.copy(setupError = "same") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(setupError = null, busy = true) }
            // Deriving the key stays off the main thread, and the key unlocks the journal before
            // refresh reads from it.
            val key = withContext(Dispatchers.Default) {
                app.pins.setup(pin.toCharArray(), emergency.toCharArray())
            }
            app.journal.unlock(key)
            // A copy of the PIN is kept for exportTo, and both wipeInternal and onCleared zero it.
            sessionPin = pin.toCharArray()
            refresh(Gate.Open)
        }
    }

    fun unlock(pin: String) {
        // A PIN outside 4 to 8 characters is rejected as wrong without consulting the PIN store.
        if (pin.length !in 4..8) {
            _state.update { it.copy(unlockError = "wrong") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(unlockError = null, busy = true) }
            val (result, key) = withContext(Dispatchers.Default) { app.pins.unlock(pin.toCharArray()) }
            when (result) {
                UnlockResult.Ok -> {
                    if (key != null) app.journal.unlock(key)
                    sessionPin = pin.toCharArray()
                    refresh(Gate.Open)
                }
                // Entering the emergency PIN wipes all data and replaces the whole state with a
                // fresh one at the setup gate, dropping search, tab and selection.
                UnlockResult.EmergencyWipe -> {
                    withContext(Dispatchers.IO) { wipeInternal() }
                    _state.update { UiState(gate = Gate.Setup, locationGranted = GpsPin.hasPermission(app)) }
                }
                // Only this branch clears busy directly; the other branches clear it through
                // refresh or by replacing the state outright.
                UnlockResult.Wrong -> _state.update { it.copy(unlockError = "wrong", busy = false) }
                // Unreadable PIN data is handled like the emergency PIN: everything is wiped and
                // setup starts over.
                UnlockResult.Corrupt -> {
                    withContext(Dispatchers.IO) { wipeInternal() }
                    _state.update { UiState(gate = Gate.Setup, locationGranted = GpsPin.hasPermission(app)) }
                }
            }
        }
    }

    // --- navigation / queries --------------------------------------------

    fun setSearch(q: String) = _state.update { it.copy(search = q) }
    fun setTab(tab: Tab) {
        // The selected place survives only a switch to Places, any other tab clears it, and
        // compare mode always ends.
        _state.update { it.copy(tab = tab, selectedPlaceId = if (tab == Tab.Places) it.selectedPlaceId else null, comparing = false) }
        // Opening Capture requests a fresh location fix every time.
        if (tab == Tab.Capture) maybeFetchPin()
    }
    fun openPlace(id: String) = _state.update { it.copy(tab = Tab.Places, selectedPlaceId = id, comparing = false) }
    fun closePlace() = _state.update { it.copy(selectedPlaceId = null, comparing = false) }
    fun openCompare(id: String) = _state.update { it.copy(tab = Tab.Places, selectedPlaceId = id, comparing = true) }
    fun closeCompare() = _state.update { it.copy(comparing = false) }

    // --- location pin -----------------------------------------------------

    fun setLocationGranted(granted: Boolean) {
        _state.update { it.copy(locationGranted = granted) }
        // Revoking permission drops any fix already held, so a later save cannot attach old
        // coordinates.
        if (granted) maybeFetchPin() else _state.update { it.copy(pinStatus = PinStatus.Off, pinLat = null, pinLon = null) }
    }

    fun maybeFetchPin() {
        val ctx = getApplication<Application>()
        // Permission is checked again here instead of trusting locationGranted, because it can
        // change outside the app.
        if (!GpsPin.hasPermission(ctx)) {
            _state.update { it.copy(pinStatus = PinStatus.Off, pinLat = null, pinLon = null, locationGranted = false) }
            return
        }
        // Waiting stays shown until the one-shot callback reports; a null result becomes Miss,
        // with the coordinates cleared.
        _state.update { it.copy(pinStatus = PinStatus.Waiting, locationGranted = true) }
        GpsPin.requestOnce(ctx) { pin ->
            if (pin == null) {
                _state.update { it.copy(pinStatus = PinStatus.Miss, pinLat = null, pinLon = null) }
            } else {
                _state.update { it.copy(pinStatus = PinStatus.Got, pinLat = pin.latitude, pinLon = pin.longitude) }
            }
        }
    }

    // --- capture save -----------------------------------------------------

    /**
     * @param photoFiles captured cache files; their bytes are read and saved as photos.
     */
    fun saveVisit(
        placeName: String,
        tag: String,
        notes: String,
        photoFiles: List<File>,
        capturedAt: Long,
        onDone: (Boolean) -> Unit,
    ) {
        val name = placeName.trim()
        val t = tag.trim()
        // Name and tag are trimmed before the emptiness check, so "  " counts as empty, and a
        // visit needs at least one photo; in these cases the callback runs at once with false.
        if (name.isEmpty() || t.isEmpty() || photoFiles.isEmpty()) {
            onDone(false); return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val ok = withContext(Dispatchers.IO) {
                try {
                    // Photo bytes are stored first so that their ids can go into the visit.
                    val photoIds = photoFiles.map { f -> app.journal.savePhoto(f.readBytes()) }
                    // Coordinates come from the latest state at save time, so a fix that arrived
                    // after the photos were taken is still used.
                    val s = _state.value
                    val lat = s.pinLat; val lon = s.pinLon
                    val matched = app.journal.matchPlace(name, lat, lon)
                    val place = if (matched != null) {
                        // A matched place takes the new name and tag but keeps its stored
                        // coordinates when there is no fix: with lat null and matched.latitude
                        // 12.5, latitude stays 12.5.
                        matched.copy(
                            name = name,
                            tag = t,
                            latitude = lat ?: matched.latitude,
                            longitude = lon ?: matched.longitude,
                            updatedAt = capturedAt,
                        )
                    } else {
                        // A new place gets capturedAt as both createdAt and updatedAt, which puts
                        // it first after refresh sorts the list.
                        Place(
                            id = UUID.randomUUID().toString(),
                            name = name,
                            tag = t,
                            latitude = lat,
                            longitude = lon,
                            createdAt = capturedAt,
                            updatedAt = capturedAt,
                        )
                    }
                    val visit = Visit(
                        id = UUID.randomUUID().toString(),
                        placeId = place.id,
                        capturedAt = capturedAt,
                        tag = t,
                        notes = notes.trim(),
                        latitude = lat,
                        longitude = lon,
                        photoIds = photoIds,
                    )
                    app.journal.addVisit(place, visit)
                    true
                } catch (e: Exception) {
                    // Any exception while reading, storing or matching is reported as false
                    // instead of ending the coroutine.
                    false
                }
            }
            // Refresh runs even after a failure and keeps the current gate; on success the user
            // moves to Places with a "saved" message.
            refresh(_state.value.gate)
            _state.update { it.copy(busy = false, tab = if (ok) Tab.Places else Tab.Capture, captureMessage = if (ok) "saved" else null) }
            onDone(ok)
        }
    }

    // --- export / settings -----------------------------------------------

    fun exportTo(uri: Uri, onDone: (Boolean) -> Unit) {
        // Without a session PIN, as before unlock or after a wipe, export fails at once and no
        // coroutine starts.
        val pin = sessionPin ?: run { onDone(false); return }
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val ok = withContext(Dispatchers.IO) {
                try {
                    val payload = app.journal.exportPayload()
                    val ctx = getApplication<Application>()
                    // The Boolean from ExportWriter.write becomes the outcome shown as "ok" or
                    // "fail".
                    ExportWriter.write(ctx, uri, pin, payload)
                } catch (e: Exception) {
                    false
                }
            }
            _state.update { it.copy(busy = false, exportMessage = if (ok) "ok" else "fail") }
            onDone(ok)
        }
    }

    /** Settings wipe — no emergency-PIN needed. */
    fun wipeFromSettings() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { wipeInternal() }
            bitmapCache.evictAll()
            // The state is replaced whole, so no places, visits or selection from the wiped
            // journal stay on screen.
            _state.update { UiState(gate = Gate.Setup, locationGranted = GpsPin.hasPermission(getApplication<Application>())) }
        }
    }

    // --- photo bytes for UI decode ---------------------------------------

    private val bitmapCache = LruCache<String, Bitmap>(24)

    fun photoBitmap(id: String): Bitmap? {
        // An LruCache of size 24 counts entries by default, so up to 24 decoded bitmaps stay in
        // memory. A miss loads from the journal, and a null result is not cached, so the next call
        // tries again.
        bitmapCache.get(id)?.let { return it }
        val bmp = app.journal.loadPhotoBitmap(id) ?: return null
        bitmapCache.put(id, bmp)
        return bmp
    }

    fun clearMessages() {
        _state.update { it.copy(unlockError = null, setupError = null, captureMessage = null, exportMessage = null) }
    }

    internal fun wipeInternal() {
        // The PIN characters are overwritten before the reference is dropped, so the secret does
        // not stay in memory.
        sessionPin?.fill('\u0000'); sessionPin = null
        app.journal.wipe()
        // After the secrets, the journal and PIN stores are erased. Files directly inside the
        // capture cache folder are then deleted, and if the folder is absent, listFiles returns
        // null and the loop is skipped.
        app.pins.wipe()
        // also nuke any stale capture cache
        File(getApplication<Application>().cacheDir, "capture").listFiles()?.forEach { it.delete() }
        bitmapCache.evictAll()
    }

    private fun refresh(gate: Gate) {
        val j = app.journal.journal
        // Places are sorted by updatedAt, newest first, so a place just saved appears at the top;
        // every refresh also clears errors and busy.
        _state.update {
            it.copy(
                gate = gate,
                places = j.places.sortedByDescending { p -> p.updatedAt },
                visits = j.visits,
                setupError = null,
                unlockError = null,
                busy = false,
            )
        }
    }

    override fun onCleared() {
        // zero the session pin before locking the journal
        sessionPin?.fill('\u0000')
        // The session PIN is zeroed just above, before the journal is locked as the ViewModel is
        // destroyed.
        app.journal.lock()
        super.onCleared()
    }
}
