package net.midevio.sessions.app.ui

import androidx.compose.ui.input.key.Key

/** One row of the header menu: an optional shortcut [letter] and the action it runs. */
internal class HeaderMenuEntry(val letter: Key?, val act: () -> Unit)
