package net.midevio.sessions.app.ui

import androidx.compose.ui.input.key.KeyEvent

/**
 * `onPreviewKeyEvent` handler for [InputField]: pane keys first, then image paste, then Enter.
 */
internal class InputKeyHandler(
    private val text: String,
    private val region: Region,
    private val attach: ComposerAttach,
    private val enter: SendOnEnter,
    private val send: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * The chain short-circuits, so a key consumed as a pane key is never also treated as paste or
     * Enter.
     */
    override fun invoke(event: KeyEvent): Boolean =
        paneKey(event, text, region) || pasteImage(event, attach) || enterKey(event, enter, send)
}
