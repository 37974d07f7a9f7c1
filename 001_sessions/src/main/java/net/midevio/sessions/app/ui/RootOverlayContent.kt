/*
 * Overlay bodies for the root screen, each run inside an AnimatedVisibilityScope. Each one wires
 * the platform back handler and its screen's back or done callback to the same state write that
 * hides the overlay, using a state passed in by the caller.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionEntry

@Composable
private fun AnimatedVisibilityScope.rescueContent(
    app: AppHost,
    wide: Boolean,
    rescueRelay: RescueRelay,
    showRescue: MutableState<Boolean>,
) {
    // Both the back gesture and onBack set the flag false, so either path closes the rescue pane
    // the same way.
    PlatformBackHandler { showRescue.value = false }
    RescueScreen(app, wide, onBack = { showRescue.value = false }, rescueRelay = rescueRelay)
}

@Composable
private fun AnimatedVisibilityScope.cosignContent(
    app: AppHost,
    wide: Boolean,
    showCosign: MutableState<Boolean>,
) {
    PlatformBackHandler { showCosign.value = false }
    RestoreCosignScreen(app, wide, onDone = { showCosign.value = false })
}

@Composable
private fun AnimatedVisibilityScope.signContent(
    wide: Boolean,
    signFocus: MutableState<String?>,
) {
    // Setting signFocus to null is what hides this pane, where the other bodies use Boolean flags
    // instead.
    PlatformBackHandler { signFocus.value = null }
    // Hold the last non-null focus, so the pane keeps showing it after signFocus is cleared.
    val frozen = remember { mutableStateOf("") }
    (signFocus.value)?.let { frozen.value = it }
    // While the exit animation runs with signFocus already null, SignScreen still gets the held
    // value.
    SignScreen(frozen.value, wide, onBack = { signFocus.value = null })
}

@Composable
private fun AnimatedVisibilityScope.principalsContent(
    app: AppHost,
    wide: Boolean,
    showPrincipals: MutableState<Boolean>,
) {
    PlatformBackHandler { showPrincipals.value = false }
    PrincipalsScreen(app, wide, onBack = { showPrincipals.value = false })
}

// Read helpers for the delegated states.
private fun isHelpShown(showHelp: State<Boolean>): Boolean = showHelp.value

/**
 * This reads the state's current value, so a composable that calls it recomposes when the list
 * changes.
 */
private fun sessionList(list: State<List<SessionEntry>>): List<SessionEntry> = list.value
