package net.midevio.sessions.app.voice

/** Phase of the center launcher FAB. */
enum class FabPhase { IDLE, ARMING, RECORDING, WORKING, DONE, ERROR }
