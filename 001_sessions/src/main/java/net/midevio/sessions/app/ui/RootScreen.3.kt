/*
 * Holds the root screen's state helpers and event handlers, plus the composables that pick a
 * session pane. Each helper reads or writes a Compose state holder passed in by the caller, so the
 * handlers share no state of their own. Divider drags turn pixel deltas into a list width in dp or
 * a chat share fraction, both clamped. Resets write 0 to the state and to the KeyValueStore
 * together.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import net.midevio.kit.ui.KeyValueStore
import net.midevio.sessions.app.SessionsViewModel

/**
 * CHAT_SHARE_MIN and CHAT_SHARE_MAX are the clamp bounds dragChat applies to the chat share
 * fraction.
 */
private const val CHAT_SHARE_MIN = 0.20f

private const val CHAT_SHARE_MAX = 0.80f

private fun isFullscreenTerm(fullscreenTerm: State<Boolean>): Boolean = fullscreenTerm.value

internal fun isLive(live: State<Boolean>): Boolean = live.value

private fun isShowOffline(showOffline: MutableState<Boolean>): Boolean = showOffline.value

internal fun setShowOffline(showOffline: MutableState<Boolean>, z: Boolean) {
    showOffline.value = z
}

// Drops every semantics property of the node.
private fun clearSemantics(scope: SemanticsPropertyReceiver) {
}

// Wide layouts toggle the gate panel and close the notes panel; narrow ones always open it.
private fun onGateClick(
    wide: Boolean,
    gateFocus: MutableState<String?>,
    showNotes: MutableState<Boolean>,
    showGates: MutableState<Boolean>,
) {
    // Focus is cleared in both the wide and the narrow branch.
    setGateFocus(gateFocus, null)
    if (wide) {
        setShowNotes(showNotes, false)
        setShowGates(showGates, !isShowGates(showGates))
    } else {
        setShowGates(showGates, true)
    }
}

/**
 * resetList stores 0 here, so 0 is the reset value.
 */
private fun getListOverride(listOverride: MutableState<Float>): Float = listOverride.value

private fun setListOverride(listOverride: MutableState<Float>, value: Float) {
    listOverride.value = value
}

private fun getChatShare(chatShare: MutableState<Float>): Float = chatShare.value

private fun setChatShare(chatShare: MutableState<Float>, value: Float) {
    chatShare.value = value
}

private fun getChatTermWidthPx(chatTermWidthPx: MutableState<Float>): Float = chatTermWidthPx.value

private fun setChatTermWidthPx(chatTermWidthPx: MutableState<Float>, value: Float) {
    chatTermWidthPx.value = value
}

// The drag delta arrives in pixels while the list width is kept in dp.
private fun dragList(
    listWidth: Float,
    density: Density,
    maxListWidth: Float,
    listOverride: MutableState<Float>,
    px: Float,
) {
    // For example, listWidth 300 dp, px 60 and density 2 give 300 + 30 = 330 dp. That result is
    // then clamped between ListMinWidth and maxListWidth.
    setListOverride(
        listOverride,
        (listWidth + px / density.density).coerceIn(ListMinWidth, maxListWidth),
    )
}

private fun resetList(ui: KeyValueStore, listOverride: MutableState<Float>) {
    setListOverride(listOverride, 0f)
    // The same 0 goes to the store key, so memory and storage stay in step.
    ui.putFloat("list_width_dp", 0f)
}

private fun openGate(
    vm: SessionsViewModel,
    showGates: MutableState<Boolean>,
    gateFocus: MutableState<String?>,
    id: String,
) {
    // The panel is closed and focus cleared before the view model opens the chat.
    setShowGates(showGates, false)
    setGateFocus(gateFocus, null)
    vm.openChat(id)
}

private fun onTermSize(chatTermWidthPx: MutableState<Float>, it: IntSize) {
    // The width is kept in pixels because dragChat divides a pixel delta by it.
    setChatTermWidthPx(chatTermWidthPx, it.width.toFloat())
}

private fun dragChat(
    share: Float,
    chatTermWidthPx: MutableState<Float>,
    chatShare: MutableState<Float>,
    px: Float,
) {
    // Only once the terminal pane has been measured.
    if (getChatTermWidthPx(chatTermWidthPx) > 0f) {
        // For example, share 0.5, px 100 and width 1000 give 0.6. A px of -500 gives 0.0, which is
        // clamped up to 0.20.
        setChatShare(
            chatShare,
            (share + px / getChatTermWidthPx(chatTermWidthPx)).coerceIn(CHAT_SHARE_MIN, CHAT_SHARE_MAX),
        )
    }
}

private fun resetChat(ui: KeyValueStore, chatShare: MutableState<Float>) {
    setChatShare(chatShare, 0f)
    // Like resetList, this writes 0 to both the state and the store.
    ui.putFloat("chat_share", 0f)
}

@Composable
private fun ChatTerminal(vm: SessionsViewModel, s: String) {
    TerminalView(
        vm,
        s,
        immersive = false,
        onImmersive = {},
        onMaximize = { vm.openFullscreen() },
    )
}

@Composable
private fun SessionPane(id: String?, vm: SessionsViewModel) {
    // The null check comes first, so showsChat only ever receives a non-null id.
    when {
        id == null -> EmptyPane(vm)
        vm.showsChat(id) -> ChatView(vm, id, immersive = false, onImmersive = {})
        else -> TerminalView(
            vm,
            id,
            immersive = false,
            onImmersive = {},
            onMaximize = { vm.openFullscreen() },
        )
    }
}

// Slides by the full measured size.
private fun enterOffset(it: Int): Int = it

/**
 * Returns its input unchanged, like enterOffset.
 */
private fun exitOffset(it: Int): Int = it
