package com.mivolia.groundtruth

/** The three top-level tabs. */
enum class Tab { Places, Capture, Settings }
