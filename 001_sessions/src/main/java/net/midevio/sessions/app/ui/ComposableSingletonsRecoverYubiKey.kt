/*
 * Holds one reusable row-scoped composable lambda that shows a dimmed monospace "Waiting for the
 * YubiKey." line, using the display colour at 70% alpha.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

internal object `ComposableSingletons$RecoverYubiKeyKt` {
    internal val `lambda$340755251`: @Composable RowScope.() -> Unit = {

        Text(
            "Waiting for the YubiKey.", color = Seq1.display(0.7f), style = mono(11)
        )
    }
}
