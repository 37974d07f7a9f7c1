package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost

/**
 * The `launch` block of `ShareNewKey`: signs in with the newly
 * made key and, on failure, puts the reason on the status line.
 */
internal class ShareNewKeyLaunchBlock(
    private val app: AppHost,
    private val key: DeviceKey,
    private val lineState: MutableState<String>,
    private val lineColourState: MutableState<Color>,
    private val busyState: MutableState<Boolean>,
) {
    /**
     * Clears busyState whether sign-in succeeded or failed, because runCatching keeps the failure
     * from leaving this method.
     */
    suspend operator fun invoke() {
        // Sign in with the new key off the main thread.
        val pr = runCatching {
            withContext(Dispatchers.IO) {
                PrincipalSession.signIn(app, key, "made")
            }
        }
        // Only a failure writes the status line and its colour; on success they are left as they
        // were.
        pr.onFailure { e ->
            lineState.value = when {
                // A key the server does not know yet gets a direct hint.
                e is AuthError.Rejected &&
                    e.reason == "not_a_principal" ->
                    "Robin has not added you yet. Send him your " +
                    "key above, then try again."
                else -> PrincipalSession.explain(e)
            }
            // Failures are shown in amber, for both the direct hint and the explained reason.
            lineColourState.value = Seq1.amber300
        }
        busyState.value = false
    }
}
