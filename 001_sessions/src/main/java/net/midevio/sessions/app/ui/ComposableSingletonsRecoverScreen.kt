/*
 * Stores one composable lambda that shows a preview chip marking the rescue-preview recover route
 * as encrypted but not yet drilled.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$RecoverScreenKt` {
    internal val `lambda$-1005362869`: @Composable () -> Unit = {

        PreviewChip(
            route = "recover-rescue-preview",
            message = "rescue-preview \u2014 end-to-end encrypted, but not yet drilled on bare hardware.",
        )
    }
}
