package com.mivolia.groundtruth.location

/** A single GPS fix in degrees. */
data class Pin(val latitude: Double, val longitude: Double)
