/*
 * Runs each user job end to end through MainActivity under Robolectric, using AppDriver's helpers
 * to set up or seed a journal, start the activity, unlock it and tap through the screens. Seeded
 * tests write the journal straight through the repository under PIN 1234 and emergency PIN 9999
 * before start(), so the activity opens on the unlock screen; tests that call setUpPins begin from
 * first run instead. After the screen steps, the assertions read the app's files and repository
 * state back to check what was stored, encrypted or erased.
 */
package com.mivolia.groundtruth

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import com.mivolia.groundtruth.crypto.Crypto
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test per job, each through MainActivity as a user would go. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest : AppDriver() {
    /**
     * The bridge has coordinates and both times set to 1,000; the mill has no coordinates, so it
     * can only be found by name or tag.
     */
    private val bridge = place("p1", "North bridge", "flooding", 51.5, -0.12, at = 1_000)
    private val mill = place("p2", "Old mill", "erosion", at = 2_000)
    /**
     * The expected strings assume that the screens show times in this pattern; SimpleDateFormat
     * uses the JVM's default time zone.
     */
    private fun fmt(at: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(at))

    @Test
    fun firstRunSetupOpensTheApp() {
        // setUpPins returns only once the empty places list shows, so the checks below run on an
        // unlocked journal.
        setUpPins()
        assertTrue(app.pins.isSetup())
        assertTrue(shows(text(R.string.nav_capture)))
    }

    @Test
    fun unlockOpensTheJournalAndWrongPinIsRefused() {
        // Seeding stores PINs as well as the visit, so start() lands on the unlock screen, not on
        // setup.
        seed { addVisit(bridge, visit("v1", bridge, 1_000)) }
        start()
        // A wrong PIN leaves the unlock screen up with its error; unlock() clears the field first,
        // so the next PIN is not appended to these digits.
        unlock("1111", text(R.string.unlock_wrong))
        assertTrue(shows(text(R.string.unlock_title)))
        unlock("1234", "North bridge")
        // visit_count with 1 is the bridge row's visit count, read back from the saved journal.
        assertTrue(shows(text(R.string.visit_count, 1)))
    }

    @Test
    fun emergencyPinWipesEverythingAndReturnsToSetup() {
        // Saving a photo first makes the photos folder non-empty, so the count below shows the
        // wipe emptied it.
        seed { addVisit(bridge, visit("v1", bridge, 1_000, photos = listOf(savePhoto(jpeg())))) }
        start()
        unlock("9999", text(R.string.setup_title))
        assertFalse(app.pins.isSetup())
        assertFalse(File(app.filesDir, "journal.enc").exists())
        // The photos folder itself is still present, since list() must not return null, but it
        // holds no files.
        assertEquals(0, File(app.filesDir, "photos").list()!!.size)
    }

    @Test
    fun captureSavesAVisitWithPhotosPlaceTagNotesAndPin() {
        setUpPins()
        val gps = app.getSystemService(LocationManager::class.java)
        // The GPS provider must be enabled and the location permission granted before a fix can be
        // delivered.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click(R.string.nav_capture)
        click(R.string.capture_location_allow)
        rule.waitForIdle()
        answerPermissionPrompt()
        // The fix carries the current wall-clock and elapsed times, as a fix taken just now would.
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        waitFor(text(R.string.capture_pin_got))

        takePhoto()
        // After the first photo the button reads capture_add_photo, so the second shot goes
        // through that label.
        takePhoto(R.string.capture_add_photo)
        waitFor(text(R.string.capture_photos, 2))
        type(R.string.capture_place, "North bridge")
        type(R.string.capture_tag, "flooding")
        type(R.string.capture_notes, "water on the second step")
        click(R.string.capture_save)
        waitFor(text(R.string.visit_count, 1))

        // single() fails unless exactly one visit was saved.
        val visit = app.journal.journal.visits.single()
        assertEquals(listOf("flooding", "water on the second step"), listOf(visit.tag, visit.notes))
        assertEquals(listOf(51.5, -0.12), listOf(visit.latitude, visit.longitude))
        assertEquals(2, visit.photoIds.size)
        // loadPhotoBitmap decrypts and decodes the stored photo, so a non-null bitmap shows that
        // it reads back.
        assertNotNull(app.journal.loadPhotoBitmap(visit.photoIds[0]))
        // Stored encrypted: no readable notes in the journal, no JPEG header in the photos.
        assertFalse(String(File(app.filesDir, "journal.enc").readBytes(), Charsets.ISO_8859_1).contains("second step"))
        // Each stored photo file must not start with the three header bytes that the plain JPEG
        // starts with.
        visit.photoIds.forEach { assertFalse(File(app.filesDir, "photos/$it.enc").readBytes().copyOf(3).contentEquals(jpeg().copyOf(3))) }

        // Restarting locks the journal; opening it again shows that the visit was persisted, not
        // only held in memory.
        start()
        unlock("1234", "North bridge")
        assertTrue(shows(text(R.string.visit_count, 1)))
    }

    @Test
    fun searchNarrowsThePlaces() {
        seed {
            addVisit(bridge, visit("v1", bridge, 1_000))
            addVisit(mill, visit("v2", mill, 2_000, tag = "rubble"))
        }
        start()
        unlock("1234", "Old mill")
        // The query is upper case and matches only the mill's visit tag "rubble", not its place
        // tag or name.
        type(R.string.places_search, "RUBBLE")
        // Filtering shows up over later recompositions, so the test polls until the bridge is
        // gone.
        waitUntil { !shows("North bridge") }
        assertTrue(shows("Old mill"))
    }

    @Test
    fun placeDetailShowsEachVisitNewestFirst() {
        seed {
            // The older visit has its own tag, "calm", which the detail screen must show in place
            // of the place tag.
            addVisit(bridge, visit("v1", bridge, 1_000_000, notes = "dry", tag = "calm"))
            addVisit(bridge, visit("v2", bridge, 9_000_000, notes = "flooded"))
        }
        start()
        unlock("1234", "North bridge")
        // Matching on a click action picks the place row, not some other node that shows the same
        // name.
        rule.onNode(hasText("North bridge") and hasClickAction()).performClick()
        waitFor(fmt(9_000_000))
        assertTrue(shows("calm") && shows(fmt(1_000_000)))
        // A smaller top coordinate is higher on screen, so the newer visit's notes must sit above
        // the older one's.
        val newer = rule.onNodeWithText("flooded").fetchSemanticsNode().boundsInRoot.top
        val older = rule.onNodeWithText("dry").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newer < older)
    }

    @Test
    fun compareShowsTheLastTwoVisitsAndGoesBack() {
        seed {
            // Both notes share the line "rail"; the older one has "steps" and the newer one has
            // "mud", which gives one added and one removed line.
            addVisit(bridge, visit("v1", bridge, 1_000_000, notes = "rail\nsteps"))
            addVisit(bridge, visit("v2", bridge, 9_000_000, notes = "rail\nmud"))
        }
        start()
        unlock("1234", "North bridge")
        rule.onNode(hasText("North bridge") and hasClickAction()).performClick()
        click(R.string.compare_open)
        waitFor(text(R.string.compare_this) + " · " + fmt(9_000_000))
        assertTrue(shows(text(R.string.compare_last) + " · " + fmt(1_000_000)))
        // "+ mud" is the line only the newer visit has, and "− steps" the line only the older one
        // has.
        assertTrue(shows("+ mud") && shows("− steps"))
        rule.onNodeWithContentDescription(text(R.string.back)).performClick()
        waitFor(text(R.string.compare_open))
        // Back from compare returns to the place detail, where the compare screen's notes-changed
        // label must not show.
        assertFalse(shows(text(R.string.compare_notes_changed)))
    }

    @Test
    fun exportWritesAFileThatOnlyThePinOpens() {
        seed {
            // The two visits share one photo id, and the export below must hold that photo once.
            val photo = savePhoto(jpeg())
            addVisit(bridge, visit("v1", bridge, 1_000, photos = listOf(photo)))
            addVisit(bridge, visit("v2", bridge, 2_000, photos = listOf(photo)))
        }
        start()
        unlock("1234", "North bridge")
        click(R.string.nav_settings)
        val first = exportTo(File(app.cacheDir, "one.gt1"), R.string.settings_export_ok)
        val second = exportTo(File(app.cacheDir, "two.gt1"), R.string.settings_export_ok)
        // Two exports of the same journal differ because each draws a fresh salt and IV.
        assertFalse(first.contentEquals(second))

        // The first 16 bytes of the file are the salt; the remainder is the IV and the GCM
        // ciphertext.
        val key = Crypto.deriveKey("1234".toCharArray(), first.copyOf(16))
        // Decryption yields gzip-compressed JSON holding a version, the journal and the photos
        // keyed by id.
        val json = JSONObject(GZIPInputStream(Crypto.decrypt(key, first.copyOfRange(16, first.size)).inputStream()).reader().readText())
        assertEquals(1, json.getInt("version"))
        assertEquals(1, json.getJSONObject("journal").getJSONArray("places").length())
        assertEquals(2, json.getJSONObject("journal").getJSONArray("visits").length())
        assertEquals(1, json.getJSONObject("photos").length())

        // The folder does not exist, so nothing can be written and the failure message must show;
        // the helper returns an empty array.
        exportTo(File(app.cacheDir, "missing/dir/three.gt1"), R.string.settings_export_fail)
    }

    /** Answers the document picker with [file] and returns what was written there. */
    private fun exportTo(file: File, then: Int): ByteArray {
        // The export button opens a document picker, which is answered below with a file URI
        // instead of a user's choice.
        click(R.string.settings_export)
        rule.waitForIdle()
        val picker = started(Intent.ACTION_CREATE_DOCUMENT)
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The message of an earlier export is still shown until this one is done.
        waitUntil { !ViewModelProvider(activity())[AppViewModel::class.java].state.value.busy }
        assertTrue(shows(text(then)))
        // A failed export leaves no file, which gives an empty result.
        return if (file.exists()) file.readBytes() else ByteArray(0)
    }

    @Test
    fun wipeFromSettingsErasesEverything() {
        seed { addVisit(bridge, visit("v1", bridge, 1_000, photos = listOf(savePhoto(jpeg())))) }
        start()
        unlock("1234", "North bridge")
        click(R.string.nav_settings)
        // The literal "wipe" is typed first to show that it leaves the button disabled; only the
        // resource word enables it.
        type(R.string.settings_wipe_confirm, "wipe")
        rule.onNode(hasText(text(R.string.settings_wipe_go)) and hasClickAction()).assertIsNotEnabled()
        // The field is cleared so that the word below is not appended to "wipe".
        rule.onNodeWithText(text(R.string.settings_wipe_confirm)).performTextClearance()
        type(R.string.settings_wipe_confirm, text(R.string.settings_wipe_word))
        click(R.string.settings_wipe_go)
        waitFor(text(R.string.setup_title))
        assertFalse(File(app.filesDir, "journal.enc").exists())
        assertEquals(0, File(app.filesDir, "photos").list()!!.size)
        // The PIN store is cleared and its auth folder removed as well, so the next start shows
        // setup.
        assertFalse(app.pins.isSetup() || File(app.filesDir, "auth").exists())
    }
}
