/*
 * Holds a single empty row-scoped composable lambda, so rendering it emits nothing.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$RecoverUiKt` {
    internal val `lambda$725538827`: @Composable RowScope.() -> Unit = { }
}
