package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi

// The person sheet's status rows, the switch-on and save actions, and the hint text shown beside them.
// Declared elsewhere:
//   private fun ChoiceRow(on: Boolean, title: String, tag: String, explain: String? = null, onPick: () -> Unit)
//   private fun sign(scope: CoroutineScope, line: MutableState<String?>, busy: MutableState<Boolean>, lineColour: MutableState<Long>, onReload: (Unit) -> Unit, app: AppHost, api: SessionsApi, drafts: List<Any>, text: String, onDone: (() -> Unit)? = null)
@Composable
private fun ColumnScope.PrincipalStatusContent(
    person: Person?, standby: MutableState<Boolean>, now: Long,
    scope: kotlinx.coroutines.CoroutineScope, api: SessionsApi, app: AppHost,
    onReload: (Unit) -> Unit, busy: MutableState<Boolean>,
    line: MutableState<String?>, lineColour: MutableState<Long>,
) {
    // One row per state; picking a row sets the standby flag.
    Column {
        // Both rows read the same flag, so exactly one is on.
        ChoiceRow(
            on = !standby.value,
            title = "Active now",
            tag = "people-when-active",
            onPick = { standby.value = false },
        )
        ChoiceRow(
            on = standby.value,
            title = "On standby: nothing works until you switch it on",
            tag = "people-when-standby",
            onPick = { standby.value = true },
        )
    }

    // When the current grant ends (if known), followed by what saving does.
    val cur = person?.current
    // A null or blank end text is dropped before joining, so no stray separator appears. Example:
    // with no current grant the text is just "Saving gives 90 days from today."; with "ends in 3
    // days" it becomes "ends in 3 days · Saving gives 90 days from today."
    val ends = cur?.let { endsText(it.expiresAt, now) }?.takeIf { it.isNotBlank() }
    val quiet = listOf(ends, "Saving gives 90 days from today.")
        .filterNotNull()
        .joinToString(" · ")
    Text(
        quiet,
        color = Seq1.display(0.45f),
        style = mono(10),
        modifier = Modifier.testTag("people-ends"),
    )

    // A dormant grant can be switched on directly.
    val parked = person?.openGrants?.firstOrNull { it.status == "dormant" }
    // Only the first dormant grant is offered. There is no button when the person is null or no
    // open grant is dormant.
    if (parked != null) {
        RecoverActionRow(text = {}) {
            RecoverButton(
                "SWITCH ON",
                "people-switch-on",
                enabled = !busy.value,
            ) {
                // A single draft is signed. The button is disabled while busy is true.
                sign(scope, line, busy, lineColour, onReload, app, api, listOf(switchOnDraft(parked)), "Switched on: they can see their areas now.")
            }
        }
    }
}

@Composable
private fun RowScope.SaveHint(person: Person?) {
    // How many signatures saving will ask for.
    Text(
        buildString {
            // A null person is the add case, the same one that labels the button ADD.
            append(if (person == null) "Two signatures: one to add them, one for their access." else "One signature changes their access.")
        },
        color = Seq1.display(0.45f),
        style = mono(10),
    )
}

@Composable
private fun SaveButton(
    person: Person?, canSave: Boolean, scope: CoroutineScope, app: AppHost, api: SessionsApi,
    onReload: (Unit) -> Unit, npub: MutableState<String>, name: MutableState<String>,
    preset: MutableState<String?>, picked: MutableState<Set<String>>, standby: MutableState<Boolean>,
    onClose: () -> Unit, line: MutableState<String?>, busy: MutableState<Boolean>,
    lineColour: MutableState<Long>,
) {
    RecoverButton(
        if (person == null) "ADD" else "SAVE",
        "people-save",
        enabled = canSave,
    ) {
        // The sheet closes through sign's onDone callback, not directly from this click.
        sign(scope, line, busy, lineColour, onReload, app, api, buildDrafts(person, npub, name, preset, picked, standby), "Saved.") { onClose() }
    }
}
