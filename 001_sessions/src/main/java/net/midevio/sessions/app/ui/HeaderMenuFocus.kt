package net.midevio.sessions.app.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Failures from requestFocus are swallowed, so callers never learn whether focus moved.
 */
internal suspend fun CoroutineScope.headerMenuFocus(focus: FocusRequester) {
    // Single attempt; runCatching guards against the requester not being attached yet.
    runCatching { focus.requestFocus() }
}
