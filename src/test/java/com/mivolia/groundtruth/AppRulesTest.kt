/*
 * Tests the rules under the jobs, mostly by calling AppViewModel, app.pins and app.journal
 * directly instead of going through the screens. Cases cover the order of setup checks, the four
 * unlock results including a damaged or missing sealed key, capture validation, joining a place by
 * name, locking during a save, the GPS timeout, place matching by distance then name, search, note
 * diffs and the JSON round trip. Tests that build their own AppViewModel(app) still share the
 * application's PIN store and journal.
 */
package com.mivolia.groundtruth

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import com.mivolia.groundtruth.crypto.Crypto
import com.mivolia.groundtruth.data.Journal
import com.mivolia.groundtruth.data.NoteDiff
import com.mivolia.groundtruth.data.NoteDiffs
import com.mivolia.groundtruth.data.UnlockResult
import com.mivolia.groundtruth.data.toJournal
import com.mivolia.groundtruth.data.toJson
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest : AppDriver() {
    private val bridge = place("a", "North bridge", "flooding", 51.5, -0.12, at = 1)

    @Test
    fun setupReportsOnlyTheFirstFailingCheck() {
        // Each errorOf call runs setup and reads back only the error it left, so each case names
        // one check.
        val vm = AppViewModel(app)
        fun errorOf(pin: String, pin2: String, emergency: String, emergency2: String): String? {
            vm.setup(pin, pin2, emergency, emergency2)
            return vm.state.value.setupError
        }
        // Both PINs mismatch here too, yet "short" wins, so the length check comes first.
        assertEquals("short", errorOf("123", "456", "9999", "9998"))
        // A nine-digit emergency PIN also counts as "short", so the length check has an upper
        // bound below nine digits.
        assertEquals("short", errorOf("1234", "1234", "123456789", "123456789"))
        assertEquals("mismatch", errorOf("1234", "1235", "9999", "9998"))
        assertEquals("emergency_mismatch", errorOf("1234", "1234", "9999", "9998"))
        // Equal PIN and emergency PIN, each confirmed, is refused as "same".
        assertEquals("same", errorOf("1234", "1234", "1234", "1234"))
        // No call got past the checks, so no PINs were stored.
        assertFalse(app.pins.isSetup())
    }

    @Test
    fun unlockTellsOkWrongEmergencyAndCorrupt() {
        // setup returns the master key; a right PIN must hand back that same key with Ok.
        val master = app.pins.setup("1234".toCharArray(), "9999".toCharArray())
        val (ok, key) = app.pins.unlock("1234".toCharArray())
        assertEquals(UnlockResult.Ok, ok)
        assertArrayEquals(master, key)
        // The emergency PIN and a wrong PIN both return no key.
        assertEquals(UnlockResult.EmergencyWipe to null, app.pins.unlock("9999".toCharArray()))
        assertEquals(UnlockResult.Wrong to null, app.pins.unlock("5555".toCharArray()))

        // Out-of-range PINs are refused before the store is asked.
        val vm = AppViewModel(app)
        // A three-digit PIN fails the length check, so it reads as "wrong" without a store lookup.
        vm.unlock("999")
        assertEquals("wrong", vm.state.value.unlockError)

        val sealed = File(app.filesDir, "auth/master.enc")
        // Raising the last byte, part of the GCM tag, makes decryption fail; toByte wraps 127
        // round, so any value changes.
        sealed.writeBytes(sealed.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertEquals(UnlockResult.Corrupt to null, app.pins.unlock("1234".toCharArray()))
        sealed.delete()
        // A missing sealed key also counts as Corrupt, not as Wrong.
        assertEquals(UnlockResult.Corrupt to null, app.pins.unlock("1234".toCharArray()))
    }

    @Test
    fun captureChecksPhotoThenPlaceThenTagWithBlanksAndRemovedPhotosAsMissing() {
        setUpPins()
        click(R.string.nav_capture)
        // With a blank place and no photo, the photo check must report first.
        type(R.string.capture_place, "   ")
        click(R.string.capture_save)
        waitFor(text(R.string.capture_need_photo))
        takePhoto()
        assertFalse(shows(text(R.string.capture_need_photo)))
        // Removing the only photo brings the photo error back and deletes its file from the
        // capture cache.
        click(R.string.capture_remove_photo)
        click(R.string.capture_save)
        waitFor(text(R.string.capture_need_photo))
        assertEquals(0, File(app.cacheDir, "capture").list()!!.size)
        takePhoto()
        // The place field still holds only spaces, which counts as missing.
        click(R.string.capture_save)
        waitFor(text(R.string.capture_need_place))
        type(R.string.capture_place, "Mill")
        type(R.string.capture_tag, "   ")
        click(R.string.capture_save)
        waitFor(text(R.string.capture_need_tag))

        var saved: Boolean? = null
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(jpeg()) }
        // A blank name fails at once: the callback runs with false before any wait, and nothing is
        // added.
        AppViewModel(app).saveVisit(" ", "tag", "", listOf(photo), 0) { saved = it }
        assertEquals(false, saved)
        assertTrue(app.journal.journal.visits.isEmpty())
    }

    @Test
    fun savingUnderAKnownNameInAnyCaseJoinsThatPlace() {
        app.journal.unlock(app.pins.setup("1234".toCharArray(), "9999".toCharArray()))
        app.journal.addVisit(bridge, visit("v1", bridge, 1))
        var saved: Boolean? = null
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(jpeg()) }
        // The name differs from "North bridge" only in case, and the last argument, 5,000, becomes
        // the place's updatedAt.
        AppViewModel(app).saveVisit("north BRIDGE", "mud", "", listOf(photo), 5_000) { saved = it }
        // The save finishes in background work, so the test waits for its callback.
        waitUntil { saved != null }

        val joined = app.journal.journal.places.single()
        // The joined place keeps its id, coordinates and createdAt but takes the new spelling of
        // the name and the new time.
        assertEquals(listOf<Any?>("a", "north BRIDGE", 51.5, 1L, 5_000L),
            listOf(joined.id, joined.name, joined.latitude, joined.createdAt, joined.updatedAt))
        assertEquals(2, app.journal.visitsFor("a").size)
    }

    @Test
    fun lockingWhileTheJournalIsSavedLeavesItReadable() {
        val master = Crypto.randomBytes(32)
        app.journal.unlock(master)
        app.journal.addVisit(bridge, visit("v1", bridge, 1))
        val saved = app.journal.journal
        // Holding the repository's lock parks the save at it while this thread locks the journal.
        val monitor = app.journal.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(app.journal)
        // Whatever persist throws once the journal is locked is ignored; only what is stored
        // counts.
        val save = Thread { runCatching { app.journal.persist(Journal()) } }
        synchronized(monitor) {
            save.start()
            // Polls until the save thread is blocked on the monitor held here, so the lock happens
            // before the save goes on.
            while (save.state != Thread.State.BLOCKED) Thread.sleep(5)
            app.journal.lock()
        }
        save.join()
        app.journal.unlock(master)
        // The empty Journal from the parked save must not have replaced the stored one: unlocking
        // again yields the journal with v1.
        assertEquals(saved, app.journal.journal)
    }

    @Test
    fun gpsPinNeedsFineLocationAndStopsItsRequestAtTheTimeout() {
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val vm = AppViewModel(app)
        vm.maybeFetchPin()
        // Coarse permission alone is not enough: the pin stays Off and no request starts.
        assertEquals(false to PinStatus.Off, vm.state.value.run { locationGranted to pinStatus })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        vm.maybeFetchPin()
        assertEquals(PinStatus.Waiting, vm.state.value.pinStatus)
        // Advancing the main looper by 12 seconds passes the request's timeout, which turns
        // Waiting into Miss and removes the GPS request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals(PinStatus.Miss, vm.state.value.pinStatus)
        assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun matchPlaceTakesTheNearestWithin75mThenTheSameNameNeverABlankOne() {
        app.journal.unlock(Crypto.randomBytes(32))
        val weir = place("b", "Weir", "t", 51.5005, -0.12)
        val mill = place("c", "Old mill", "t")
        val unnamed = place("d", "", "t")
        // Each place gets one visit, v0 to v3, at times 0 to 3.
        listOf(bridge, weir, mill, unnamed).forEachIndexed { i, p -> app.journal.addVisit(p, visit("v$i", p, i.toLong())) }

        // 0.0001 degrees of latitude is about 11 m, so the weir at 51.5005 is nearer than the
        // bridge at 51.5000.
        assertEquals("b", app.journal.matchPlace("x", 51.5004, -0.12)?.id) // 11 m from b, 44 m from a
        assertEquals("a", app.journal.matchPlace("x", 51.4994, -0.12)?.id) // 67 m from a
        // 78 m is past the 75 m limit, and the name "x" matches no place, so nothing is found.
        assertNull(app.journal.matchPlace("x", 51.4993, -0.12)) // 78 m from a
        // Far from any point, the name match, in any case, finds the mill, which has no
        // coordinates.
        assertEquals("c", app.journal.matchPlace("OLD MILL", 51.4993, -0.12)?.id)
        // Surrounding spaces and case are ignored when matching by name.
        assertEquals("a", app.journal.matchPlace(" north bridge ", null, null)?.id)
        // A blank name never matches, not even the place named by an empty string.
        assertNull(app.journal.matchPlace("  ", null, null))
    }

    @Test
    fun searchMatchesNameTagAndVisitTagInAnyCase() {
        app.journal.unlock(Crypto.randomBytes(32))
        val mill = place("b", "Old mill", "erosion", at = 2)
        app.journal.addVisit(bridge, visit("v1", bridge, 1))
        app.journal.addVisit(mill, visit("v2", mill, 2, tag = "Rubble"))
        fun ids(query: String) = app.journal.search(query).map { it.id }

        // A blank query returns every place, the mill with the later time first.
        assertEquals(listOf("b", "a"), ids(" "))
        assertEquals(listOf("a"), ids("BRIDGE"))
        // A substring of the place tag is enough.
        assertEquals(listOf("b"), ids("eros"))
        // The visit's tag "Rubble" matches in lower case, though the mill's own tag is "erosion".
        assertEquals(listOf("b"), ids("rubble"))
        assertEquals(emptyList<String>(), ids("zzz"))
    }

    @Test
    fun noteDiffsCompareTrimmedLinesAsSets() {
        assertEquals(NoteDiff(false, emptyList(), emptyList()), NoteDiffs.diff("a\nb", "a\nb"))
        // Changed whitespace and a blank line count as a change, but the trimmed line sets are
        // equal, so no lines are listed.
        assertEquals(NoteDiff(true, emptyList(), emptyList()), NoteDiffs.diff("a\nb", " a\n\nb "))
        // Set comparison ignores the repeated "a"; the second list holds the new line "c", the
        // third the dropped "b".
        assertEquals(NoteDiff(true, listOf("c"), listOf("b")), NoteDiffs.diff("a\nb", "a\nc\na"))
    }

    @Test
    fun journalJsonRoundTripKeepsNullCoordinates() {
        // The mill has null coordinates, which must come back as null after the trip through JSON
        // text.
        val mill = place("b", "Old mill", "erosion")
        val journal = Journal(listOf(bridge, mill), listOf(visit("v1", mill, 5, notes = "n", photos = listOf("x", "y"))))
        assertEquals(journal, JSONObject(journal.toJson().toString()).toJournal())
    }
}
