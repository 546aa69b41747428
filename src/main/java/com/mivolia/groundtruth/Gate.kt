package com.mivolia.groundtruth

/** App-lock state. */
enum class Gate { Loading, Setup, Locked, Open }
