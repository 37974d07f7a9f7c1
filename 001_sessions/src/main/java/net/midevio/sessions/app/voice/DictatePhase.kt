package net.midevio.sessions.app.voice

/** Phase of dictation. */
enum class DictatePhase { RECORDING, BUSY, ERROR }
