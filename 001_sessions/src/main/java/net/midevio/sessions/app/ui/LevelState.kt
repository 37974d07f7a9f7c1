package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow

/**
 * The live input level (0..1, [net.midevio.sessions.app.voice.Recorder.level]) as a value that
 * recomposes its reader on every change; the recorder already smooths it.
 */
@Composable
fun StateFlow<Float>.collectAsLevel(): Float {
    val level by collectAsStateWithLifecycle()
    return level.coerceIn(0f, 1f)
}
