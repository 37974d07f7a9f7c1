/*
 * Provides the state helpers and composables behind a terminal session screen: the shown
 * scrollback blocks, the key and text input path, and the message composer. All state lives in
 * MutableState holders that callers pass in, so each helper reads or writes the current value
 * rather than keeping its own copy. Input handlers resume the selection freeze synchronously
 * before launching the send in a coroutine. Scrollback blocks are rendered newest first in a
 * reversed list, so the latest output sits at the bottom.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.TermBlock
import net.midevio.sessions.core.TerminalSession

/** The blocks currently shown in the scrollback. */
private fun shownBlocks(shown: MutableState<List<TermBlock>>): List<TermBlock> =
    shown.value

/**
 * Replaces the whole list at once, and composables that read this state recompose with it.
 */
internal fun setShownBlocks(
    shown: MutableState<List<TermBlock>>,
    blocks: List<TermBlock>,
) {
    shown.value = blocks
}

/** The scrollback surface rendering the shown blocks. */
@Composable
private fun scrollbackCard(
    vm: SessionsViewModel,
    session: String,
    shown: MutableState<List<TermBlock>>,
    cardPx: MutableState<Int>,
) {
    // The selection lambda is remembered per vm and session and reads vm.selected when it is
    // called, so it reports the current selection rather than the one at composition. The card's
    // pixel value is converted to Dp with the current density.
    TerminalScrollback(
        shownBlocks(shown),
        Modifier.fillMaxSize(),
        remember(vm, session) { { vm.selected.value == session } },
        with(LocalDensity.current) { readCardPx(cardPx).toDp() },
    )
}

// TalkBack description of the paused region, saying what is paused.
private fun pausedContentDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Terminal paused while selecting — resume"
}

/** Resumes the paused card before sending the key. */
private fun onKey(
    freeze: SelectionFreeze,
    scope: CoroutineScope,
    term: TerminalSession,
    key: String,
) {
    freeze.resume()
    // The resume happens before the launch, so the card is unpaused even while the send is still
    // pending or if it fails.
    scope.launch { term.sendKey(key) }
}

/**
 * Unlike onKey, a failure from sendText is caught and its message is stored in sendError; an
 * exception without a message sets it to null.
 */
private fun onText(
    freeze: SelectionFreeze,
    scope: CoroutineScope,
    term: TerminalSession,
    sendError: MutableState<String?>,
    text: String,
) {
    freeze.resume()
    scope.launch {
        runCatching { term.sendText(text) }
            .onFailure { sendError.value = it.message }
    }
}

@Composable
private fun BoxWithConstraintsScope.scrollbackContent(
    blocks: List<TermBlock>,
    listState: LazyListState,
    contentPadding: Dp,
) {
    // Prose width: the available width less 32dp, clamped to 600..1400dp.
    val proseMaxWidth = (maxWidth - 32.dp).coerceIn(600.dp, 1400.dp)
    // The bottom padding is increased by contentPadding; with the reversed layout, that edge is
    // next to the newest block.
    LazyColumn(
        Modifier.fillMaxSize(),
        listState,
        PaddingValues(16.dp, 16.dp, 16.dp, 16.dp + contentPadding),
        reverseLayout = true,
    ) {
        // Newest block at index 0; the reversed layout keeps it at the bottom.
        val newestFirst = blocks.asReversed()
        // asReversed gives a reversed view of blocks, so no copy of the list is made here.
        itemsIndexed(newestFirst) { _, item ->
            ScrollbackBlock(item, proseMaxWidth)
        }
    }
}

internal fun composerText(text: MutableState<String>): String = text.value

internal fun setComposerText(
    text: MutableState<String>,
    s: String,
) {
    text.value = s
}

/**
 * Trailing spaces are trimmed before the URL is joined, and one space is kept after it. For
 * example, "hi  " with url u becomes "hi u ", and an empty composer becomes "u ".
 */
private fun appendAttachment(
    text: MutableState<String>,
    a: Attachment,
) {
    setComposerText(
        text,
        "${composerText(text).trimEnd()} ${a.url} ".trimStart(),
    )
}

/**
 * Blank text such as "  " is neither sent nor cleared. Otherwise the untrimmed text is passed to
 * onSubmit first, and only then is the composer emptied.
 */
private fun submitComposer(
    onSubmit: (String) -> Unit,
    text: MutableState<String>,
) {
    if (composerText(text).isNotBlank()) {
        onSubmit(composerText(text))
        setComposerText(text, "")
    }
}

// Stores the typed text and reports typing.
private fun composerTyped(
    onTyping: () -> Unit,
    text: MutableState<String>,
    typed: String,
) {
    // The text is stored before onTyping runs, so a callback that reads the state sees the new
    // value.
    setComposerText(text, typed)
    onTyping()
}
