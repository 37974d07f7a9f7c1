/*
 * Holds three row-scoped composable lambdas as shared object fields, so each call site reuses one
 * instance; the first shows an amber monospace standby notice, while the other two render nothing.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

internal object `ComposableSingletons$PrincipalsScreenKt` {
    internal val `lambda$-1416070841`: @Composable RowScope.() -> Unit = {

        Text(
            "They are on standby now.", color = Seq1.amber300, style = mono(11)
        )
    }

    internal val `lambda$-1563348004`: @Composable RowScope.() -> Unit = {

    }

    internal val `lambda$-1115232419`: @Composable RowScope.() -> Unit = {

    }
}
