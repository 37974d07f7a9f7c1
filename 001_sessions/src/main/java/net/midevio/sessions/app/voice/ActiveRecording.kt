package net.midevio.sessions.app.voice

/** The recording currently occupying the one shared mic, if any. */
data class ActiveRecording(val purpose: Purpose, val target: String?, val startedAt: Long)
