package net.midevio.sessions.desktop

import androidx.compose.runtime.State

import net.midevio.kit.ui.AuthState

/**
 * Coroutine action that auto-prompts Touch ID when the desktop app is locked and focused.
 */
internal class TouchIdAutoPromptAction(
    private val focused: Boolean,
    private val lockState: State<TouchIdLock.Locked>,
    private val authState: State<AuthState>
) {
    /**
     * focused is fixed when the object is built, while lockState and authState are read when this
     * runs.
     */
    suspend operator fun invoke() {
        // Prompt only while locked, focused and signed in.
        if (lockState.value.locked &&
            focused &&
            authState.value is AuthState.SignedIn
        ) {
            TouchIdLock.autoPrompt()
        }
    }
}
