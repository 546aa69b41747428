package com.mivolia.groundtruth

/** State of the current location pin. */
enum class PinStatus { Unknown, Off, Waiting, Got, Miss }
