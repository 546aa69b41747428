package com.mivolia.groundtruth

import com.mivolia.groundtruth.data.Place
import com.mivolia.groundtruth.data.Visit

/** Immutable UI state. */
data class UiState(
    val gate: Gate = Gate.Loading,
    val tab: Tab = Tab.Places,

    // Places
    val search: String = "",
    val places: List<Place> = emptyList(),

    // Place detail
    val visits: List<Visit> = emptyList(),
    val selectedPlaceId: String? = null,
    val comparing: Boolean = false,

    // Lock / setup errors
    val unlockError: String? = null,
    val setupError: String? = null,

    // Capture
    val captureMessage: String? = null,
    val pinLat: Double? = null,
    val pinLon: Double? = null,
    val pinStatus: PinStatus = PinStatus.Unknown,
    val locationGranted: Boolean = false,

    // Settings
    val exportMessage: String? = null,
    val busy: Boolean = false,
)
