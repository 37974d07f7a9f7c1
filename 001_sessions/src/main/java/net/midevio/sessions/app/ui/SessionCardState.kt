package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

/** A red dot in the dictation cell, with a ring behind it that grows and fades in with the input level. */
@Composable
private fun dictateDot(level: Float) {
    Box(contentAlignment = Alignment.Center) {
        // At level 0 the ring matches the dot: 12dp at 0.25 alpha. At level 1 it scales 2.4 times
        // (about 29dp) at 0.8 alpha. Scale only affects drawing, so the layout stays 12dp while
        // the ring spills past it.
        Box(
            Modifier
                .size(12.dp)
                .scale(1f + level * 1.4f)
                .alpha(0.25f + level * 0.55f)
                .background(Seq1.red400, CircleShape),
        )
        // Drawn after the ring, so the solid dot stays on top at a fixed size.
        Box(Modifier.size(12.dp).background(Seq1.red400, CircleShape))
    }
}

// Reads and writes of the remembered states behind the mosh and close cells.
private var MutableState<Boolean>.copied: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.resetting: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.holdFired: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Long>.quietUntil: Long
    get() = value
    set(v) { value = v }

// A tap only counts once the quiet period has passed.
private fun onCloseTap(vm: SessionsViewModel, s: SessionEntry, state: MutableState<Long>) {
    // A tap exactly at quietUntil already counts.
    if (System.currentTimeMillis() >= state.quietUntil) vm.closeTap(s.name)
}
