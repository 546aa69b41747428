/*
 * Outcomes that PinStore.unlock reports for an entered PIN.
 */
package com.mivolia.groundtruth.data

enum class UnlockResult { Ok, Wrong, EmergencyWipe, Corrupt }
