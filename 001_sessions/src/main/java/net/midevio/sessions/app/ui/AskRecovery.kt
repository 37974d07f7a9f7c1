package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.AppHost

/** Runs [ask] for the app with the present-sheet state. */
private suspend fun askRecovery(app: AppHost, presentState: MutableState<Boolean>) = ask(app, presentState)
