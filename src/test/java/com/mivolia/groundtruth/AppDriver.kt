package com.mivolia.groundtruth

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mivolia.groundtruth.data.JournalRepository
import com.mivolia.groundtruth.data.Place
import com.mivolia.groundtruth.data.Visit
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Drives MainActivity as a user would; Robolectric answers the camera and permission prompts. */
abstract class AppDriver {
    @get:Rule
    val rule = createEmptyComposeRule()
    val app: GroundTruthApp get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeApp() { scenario?.close() }

    /** Starts the app again; closing the old activity clears its ViewModel, which locks the journal. */
    fun start() {
        scenario?.close()
        // Robolectric makes a new Application and data folder for each test, while
        // AndroidViewModelFactory keeps the first Application and FileProvider the first folders.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun activity(): MainActivity {
        var current: MainActivity? = null
        scenario!!.onActivity { current = it }
        return current!!
    }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)
    /** Clicks through the semantics action, so a control scrolled out of view is reached too. */
    fun click(id: Int) = rule.onNode(hasText(text(id)) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    fun type(labelId: Int, value: String) = rule.onNodeWithText(text(labelId)).performTextInput(value)
    fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String) = waitUntil { shows(text) }

    /**
     * Compose's waitUntil does not run Robolectric's paused main looper, so results that the
     * ViewModel posts back from its background work would never arrive: idle it between checks.
     */
    fun waitUntil(condition: () -> Boolean) {
        repeat(1_000) {
            rule.waitForIdle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition never met")
    }

    fun setUpPins(pin: String = "1234", emergency: String = "9999") {
        start()
        type(R.string.setup_pin, pin)
        type(R.string.setup_pin_confirm, pin)
        type(R.string.setup_emergency, emergency)
        type(R.string.setup_emergency_confirm, emergency)
        click(R.string.setup_save)
        waitFor(text(R.string.places_empty))
    }

    /** A journal saved by an earlier run, under PIN 1234 and emergency PIN 9999. */
    fun seed(fill: JournalRepository.() -> Unit) {
        val key = app.pins.setup("1234".toCharArray(), "9999".toCharArray())
        app.journal.unlock(key)
        app.journal.fill()
        app.journal.lock()
    }

    /** Enters [pin] on the unlock screen and waits until [then] shows. */
    fun unlock(pin: String, then: String) {
        waitFor(text(R.string.unlock_title))
        rule.onNodeWithText(text(R.string.pin_enter)).performTextClearance()
        type(R.string.pin_enter, pin)
        click(R.string.pin_submit)
        waitFor(then)
    }

    /** The next request that the app started for [action], past the permission prompts before it. */
    fun started(action: String): ShadowActivity.IntentForResult {
        while (true) {
            val next = shadowOf(activity()).nextStartedActivityForResult ?: throw AssertionError("no $action")
            if (next.intent.action == action) return next
        }
    }

    /** Grants what the app's pending permission prompt asks for, as the prompt would answer. */
    fun answerPermissionPrompt() {
        val prompt = started(PackageManager.ACTION_REQUEST_PERMISSIONS)
        val names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(app).grantPermissions(*names)
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(activity()).receiveResult(prompt.intent, Activity.RESULT_OK, answer)
        rule.waitForIdle()
    }

    /** Taps the photo button, answers the camera permission if asked, and hands back a JPEG. */
    fun takePhoto(buttonId: Int = R.string.capture_photo) {
        val asks = app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        click(buttonId)
        rule.waitForIdle()
        if (asks) answerPermissionPrompt()
        val camera = started(MediaStore.ACTION_IMAGE_CAPTURE)
        val out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(out)!!.use { it.write(jpeg()) }
        shadowOf(activity()).receiveResult(camera.intent, Activity.RESULT_OK, null)
        rule.waitForIdle()
    }
}

fun jpeg(): ByteArray {
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

fun place(id: String, name: String, tag: String, lat: Double? = null, lon: Double? = null, at: Long = 0) =
    Place(id, name, tag, lat, lon, at, at)

fun visit(id: String, place: Place, at: Long, notes: String = "", tag: String = place.tag, photos: List<String> = emptyList()) =
    Visit(id, place.id, at, tag, notes, place.latitude, place.longitude, photos)
