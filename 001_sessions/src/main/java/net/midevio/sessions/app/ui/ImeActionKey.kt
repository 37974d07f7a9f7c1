package net.midevio.sessions.app.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction

/**
 * IME action and newline policy for [InputField]: maps [ImeAction] to Android IME action codes,
 * rewrites the input type and IME options, and recognises a lone inserted newline.
 */
internal object ImeActionKey {
    // Raw Android InputType / EditorInfo values.
    const val TYPE_TEXT_FLAG_MULTI_LINE: Int = 0x00020000
    const val TYPE_TEXT_FLAG_IME_MULTI_LINE: Int = 0x00040000
    const val IME_MASK_ACTION: Int = 0x000000FF
    const val IME_FLAG_NO_ENTER_ACTION: Int = 0x40000000

    const val IME_ACTION_GO = 2
    const val IME_ACTION_SEARCH = 3
    const val IME_ACTION_SEND = 4
    const val IME_ACTION_NEXT = 5
    const val IME_ACTION_DONE = 6

    fun actionCode(action: ImeAction): Int = when (action) {
        ImeAction.Go -> IME_ACTION_GO
        ImeAction.Search -> IME_ACTION_SEARCH
        ImeAction.Next -> IME_ACTION_NEXT
        ImeAction.Done -> IME_ACTION_DONE
        // Everything else maps to send.
        else -> IME_ACTION_SEND
    }

    /**
     * Clears both multi-line input-type flags, the IME action bits and [IME_FLAG_NO_ENTER_ACTION],
     * then sets the action code for [action]. Returns the new input type and IME options.
     */
    fun editorInfo(
        inputType: Int,
        imeOptions: Int,
        action: ImeAction,
    ): Pair<Int, Int> {
        // Dropping both multi-line flags lets the keyboard show the action key in place of a
        // return key.
        var outInput = inputType and TYPE_TEXT_FLAG_MULTI_LINE.inv()
        outInput = outInput and TYPE_TEXT_FLAG_IME_MULTI_LINE.inv()
        // Example: imeOptions 0x40000006 with ImeAction.Send gives 0x00000004; bits outside the
        // action mask and the no-enter flag are kept.
        var outIme = imeOptions and (IME_MASK_ACTION.inv())
        outIme = outIme and IME_FLAG_NO_ENTER_ACTION.inv()
        outIme = outIme or actionCode(action)
        return outInput to outIme
    }

    /**
     * True when [new] is [old] with exactly one `\n` inserted and nothing else changed.
     */
    fun isLoneNewline(old: String, new: String): Boolean {
        if (new.length != old.length + 1) return false
        var i = 0
        // i stops at the first differing index, or at old.length; new is one longer, so new[i] is
        // always in range.
        while (i < old.length && old[i] == new[i]) i++
        if (new[i] != '\n') return false
        // Example: old "ab" and new "a\nb" give i = 1, then the tail "b" matches "b".
        return new.regionMatches(i + 1, old, i, old.length - i)
    }
}

/**
 * Hardware-keyboard Enter policy for the composer. A plain Enter press dispatches [send] and
 * returns `true`; Shift+Enter sets [SendOnEnter.allowNewline] and returns `false` so the newline
 * is inserted. Any other event, or an Enter that is not from a hardware key, returns `false`.
 */
internal fun enterKey(
    event: KeyEvent,
    enter: SendOnEnter,
    send: () -> Unit,
): Boolean {
    // Acting only on key-down keeps one press from sending twice.
    if (event.type != KeyEventType.KeyDown) return false
    if (event.key != Key.Enter && event.key != Key.NumPadEnter) return false
    // Only physical keyboards are handled here.
    if (!event.isHardwareKey) return false
    if (event.isShiftPressed) {
        // Let the upcoming "\n" through the newline guard.
        enter.allowNewline = true
        return false
    }
    // Returning true consumes the press, so no newline reaches the text.
    send()
    return true
}
