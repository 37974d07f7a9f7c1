/*
 * Keeps two reusable composable lambdas that both draw an amber monospace "NO POOL" label: a small
 * one for lazy-list items and a framed, full-width banner.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4

internal object `ComposableSingletons$QueuesScreenKt` {
    /**
     * The LazyItemScope receiver means it can only be emitted inside lazy-list item content, and
     * the 8 dp top padding spaces it from what comes before.
     */
    internal val `lambda$-402140083`: @Composable LazyItemScope.() -> Unit = {

        Text(
            "NO POOL", modifier = Modifier.padding(top = 8.dp), color = Seq1.amber300, style = mono(
                9, track = Track.x2
            )
        )
    }

    /**
     * Padding comes after the border in the modifier chain, so the 12 by 10 dp gap sits inside the
     * frame.
     */
    internal val `lambda$-896988214`: @Composable () -> Unit = {

        Text(
            "NO POOL", modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Seq1.amber400.copy(0.6f), r4)
                .padding(horizontal = 12.dp, vertical = 10.dp), color = Seq1.amber300, style = mono(
                12, track = Track.widest
            )
        )
    }
}
