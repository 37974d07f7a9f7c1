package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.midevio.sessions.core.TermBlock

/**
 * One scrollback block (a prose chunk or a run of technical lines). Prose is capped to
 * [proseMax] width; every item but the first is followed by a spacer.
 */
internal class TerminalScrollbackItem(
    private val items: List<TermBlock>,
    private val proseMax: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val block = items[index]
        Column {
            when (block) {
                is TermBlock.Prose ->
                    Column(Modifier.widthIn(max = proseMax)) {
                        block.items.forEach { p -> ProseItemView(p) }
                    }
                is TermBlock.Technical -> Column { block.lines.forEach { TermLineView(it) } }
            }
            // The spacer follows the block inside the same column, so item 0 ends with no gap and
            // every later item carries 14 dp below it.
            if (index != 0) Spacer(Modifier.height(14.dp))
        }
    }
}
