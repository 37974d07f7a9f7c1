package net.midevio.sessions.app.voice

/** The default [OutboxItem.kind]. */
const val KIND_LAUNCH = "launch"
