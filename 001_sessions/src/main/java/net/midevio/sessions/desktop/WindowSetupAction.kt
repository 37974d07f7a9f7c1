package net.midevio.sessions.desktop

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension

/** Coroutine action that applies native window hints and the minimum window size. */
internal class WindowSetupAction(private val windowScope: FrameWindowScope) {
    suspend operator fun invoke() {
        // Client property read by macOS AWT to enable native full screen for this frame.
        windowScope.window.rootPane.putClientProperty("apple.awt.fullscreenable", true)
        // The user cannot shrink the frame below 720x480.
        windowScope.window.minimumSize = Dimension(720, 480)
    }
}
