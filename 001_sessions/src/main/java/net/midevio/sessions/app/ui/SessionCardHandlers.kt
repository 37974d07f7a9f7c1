package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.loginPulse
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

// The card for one session. A click selects it; with the pane modifier picked
// on a wide layout it toggles the session's pane instead.
private fun onCardClick(
    vm: SessionsViewModel,
    s: SessionEntry,
    pickModifier: MutableState<Boolean>,
    pickTerminal: MutableState<Boolean>,
) {
    vm.userActivity()
    // On a narrow layout the modifier is ignored and the click selects.
    if (pickModifier.value && ActiveRegion.wide) vm.togglePane(s.name, pickTerminal.value)
    else vm.select(s.name)
}

// The session name turns into an editable field. The rename goes up on the
// title submit action, or when the field loses focus after having held it;
// either way editing ends.
private fun onTitleSubmit(vm: SessionsViewModel, s: SessionEntry, text: String, setEditing: (Boolean) -> Unit) {
    vm.rename(s.name, text)
    setEditing(false)
}

private fun onTitleFocusChanged(
    vm: SessionsViewModel,
    s: SessionEntry,
    focus: FocusState,
    hadFocus: MutableState<Boolean>,
    text: String,
    setEditing: (Boolean) -> Unit,
) {
    // Focus callbacks can report unfocused before the field has ever held focus; hadFocus keeps
    // that first event from submitting the unchanged text and closing the editor.
    if (focus.isFocused) hadFocus.value = true
    else if (hadFocus.value) onTitleSubmit(vm, s, text, setEditing)
}

// Input longer than 32 characters is ignored.
private fun onTitleValueChange(text: MutableState<String>, value: String) {
    // An edit that would exceed 32 characters is dropped whole rather than truncated, so pasting
    // 40 characters leaves the text as it was.
    if (value.length <= 32) text.value = value
}

@Composable
private fun actionBarContent(s: SessionEntry, divider: Color) {
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Div(divider)
        // With no loginUrl the cell does nothing when tapped.
        Cell(
            Ic.login, "LOGIN",
            Seq1.Amber400.copy(alpha = loginPulse()),
            Modifier.width(72.dp),
        ) { s.loginUrl?.let { Platform.host.openUrl(it) } }
    }
}
