package com.mivolia.groundtruth.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gets a single fix from the device's GPS provider.
 */
object GpsPin {

    fun hasPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        // Only the fine grant counts: the GPS provider refuses a coarse-only app.
        return fine == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Request one fresh fix. Silently yields null when there is no permission,
     * no GPS provider, the request fails, or the timeout passes.
     */
    fun requestOnce(context: Context, timeoutMs: Long = 12_000, onResult: (Pin?) -> Unit) {
        if (!hasPermission(context)) { onResult(null); return }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) { onResult(null); return }

        // Guards the single delivery when the timeout, fix and failure paths race.
        val done = AtomicBoolean(false)
        val main = Handler(Looper.getMainLooper())
        val cancel = CancellationSignal()
        lateinit var single: LocationListener
        val timeout = Runnable {
            // The request is stopped too, so GPS does not keep running after null is delivered.
            cancel.cancel()
            if (Build.VERSION.SDK_INT < 30) lm.removeUpdates(single)
            finish(done, onResult, null)
        }
        // With the default, the result becomes null after 12 seconds unless a fix or failure
        // arrives first.
        main.postDelayed(timeout, timeoutMs)

        try {
            // getCurrentLocation exists from API 30; older devices use the deprecated single
            // update.
            if (Build.VERSION.SDK_INT >= 30) {
                // The executor reposts to the main thread, so the callback and timeout share one
                // thread.
                lm.getCurrentLocation(
                    LocationManager.GPS_PROVIDER,
                    cancel,
                    Executor { r -> main.post(r) },
                ) { loc ->
                    main.removeCallbacks(timeout)
                    // The fix may be null when none is found; finish passes null on.
                    finish(done, onResult, loc)
                }
            } else {
                @Suppress("DEPRECATION")
                lm.requestSingleUpdate(
                    LocationManager.GPS_PROVIDER,
                    LocationListener { loc ->
                        main.removeCallbacks(timeout)
                        finish(done, onResult, loc)
                    }.also { single = it },
                    Looper.getMainLooper(),
                )
            }
        } catch (_: Exception) {
            // Any thrown exception, such as a SecurityException, ends the request with null.
            main.removeCallbacks(timeout)
            finish(done, onResult, null)
        }
    }

    // Delivers the result only once, whichever of the fix, timeout or failure comes first.
    private fun finish(done: AtomicBoolean, onResult: (Pin?) -> Unit, loc: Location?) {
        if (!done.compareAndSet(false, true)) return
        onResult(loc?.let { Pin(it.latitude, it.longitude) })
    }
}
