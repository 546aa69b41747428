/*
 * Builds the pin store and journal repository when the application process starts, so other code
 * shares one read-only instance of each.
 */
package com.mivolia.groundtruth

import android.app.Application
import com.mivolia.groundtruth.data.JournalRepository
import com.mivolia.groundtruth.data.PinStore

/** Holds the app-wide repositories, created once in [onCreate]. */
class GroundTruthApp : Application() {
    /**
     * Reading this before onCreate throws, because a lateinit property has no default value.
     */
    lateinit var pins: PinStore
        private set
    lateinit var journal: JournalRepository
        private set

    override fun onCreate() {
        super.onCreate()
        pins = PinStore(this)
        journal = JournalRepository(this)
    }
}
