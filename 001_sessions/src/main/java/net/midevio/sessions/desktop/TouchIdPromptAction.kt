package net.midevio.sessions.desktop

/**
 * Action that prompts the desktop user for Touch ID authentication.
 */
internal class TouchIdPromptAction() {
    suspend operator fun invoke() {
        // Prompts every time, with none of the lock, focus or sign-in checks of the auto-prompt.
        TouchIdLock.prompt()
    }
}
