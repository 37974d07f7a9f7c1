package net.midevio.sessions.app.ui

/** Whether the first content has been logged; volatile so it can be read from another thread. */
internal object FirstContent { @Volatile var logged = false }
