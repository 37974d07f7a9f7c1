/*
 * Private helpers behind a person's sheet on the principals screen: the save and remove actions,
 * plus composable sections for the person's chat space and for viewing Sessions as them. The
 * screen's shared state (the busy flag, the status line and its colour) is passed in as
 * MutableState holders. An action first sets busy and usually a grey status line, then launches
 * work in the given scope. The suspend helper then clears busy and shows either a success line or
 * the ApiError reason in amber. Removing the person or their chat space needs two taps: a confirm
 * flag is armed first, and only the second tap acts.
 */
package net.midevio.sessions.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi

/**
 * Reads every form field at click time and builds the drafts from them. A null person means a new
 * entry, which picks the "Added." message over "Saved.". The picked set is turned into a list.
 */
private fun saveOnClick(
    person: Person?,
    npubDelegate: MutableState<String>,
    nameDelegate: MutableState<String>,
    presetDelegate: MutableState<Preset?>,
    pickedDelegate: MutableState<Set<String>>,
    standbyDelegate: MutableState<Boolean>,
    onClose: () -> Unit,
    scope: CoroutineScope,
    lineDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    lineColourDelegate: MutableState<Color>,
    onReload: suspend () -> Unit,
    app: AppHost,
    api: SessionsApi,
) {
    personSheetSign(
        scope = scope,
        line = lineDelegate,
        busy = busyDelegate,
        lineColour = lineColourDelegate,
        onReload = onReload,
        app = app,
        api = api,
        drafts =
            saveDrafts(
                person,
                readNpub(npubDelegate),
                readName(nameDelegate),
                readPreset(presetDelegate),
                readPicked(pickedDelegate).toList(),
                readStandby(standbyDelegate),
            ),
        ok = if (person == null) "Added." else "Saved.",
        onDone = {
            if (person == null) {
                // Only a newly added person closes the sheet; after an edit the sheet stays open
                // with the "Saved." line.
                onClose()
            }
        },
    )
}

/**
 * Shows whether the agreement is signed and the chat space status, then one action button. The
 * button sets up a space when none is loaded and otherwise removes it with two taps.
 */
@Composable
private fun spaceSection(
    person: Person,
    spaceDelegate: MutableState<JsonObject?>,
    scope: CoroutineScope,
    api: SessionsApi,
    busyDelegate: MutableState<Boolean>,
    lineColourDelegate: MutableState<Color>,
    lineDelegate: MutableState<String>,
    confirmSpaceDelegate: MutableState<Boolean>,
    leading: @Composable () -> Unit,
) {
    Text(
        text =
            if (person.agreementSigned.isNotBlank()) {
                "Agreement signed: ${person.agreementSigned}."
            } else {
                "Agreement not signed yet: nothing works for them until they sign it in Sessions with their own key."
            },
        modifier = Modifier.testTag("people-agreement"),
        color =
            if (person.agreementSigned.isNotBlank()) {
                // A signed agreement gets a dim colour. An unsigned one gets amber, the same
                // colour the helpers use for errors.
                Seq1.display(0.7f)
            } else {
                Seq1.Amber300
            },
        style = mono(11),
    )
    val space = readSpace(spaceDelegate)
    // With no space loaded, status is null, which picks the no-space text below.
    val status = space?.let { s(it, "status") }
    Text(
        text =
            when {
                status == null ->
                    "No chat space. A chat space is their own small " +
                        "computer on the box: their chats live there, apart " +
                        "from yours."
                // Only the exact value "running" shows the memory limit. Every other status,
                // including unknown ones, falls through to the starting text.
                status == "running" -> {
                    val limits = space?.get("limits") as? JsonObject
                    "Chat space running (${limits?.let { s(it, "mem_mb") }} MB)."
                }
                else -> "Chat space starting…"
            },
        modifier = Modifier.testTag("people-space-status"),
        color = Seq1.display(0.6f),
        style = mono(11),
    )
    // Which button appears depends on whether a space object is loaded, not on its status. A space
    // that is still starting therefore shows the remove button.
    RecoverActionRow(Modifier, leading) {
        if (space == null) {
            RecoverButton(
                label = "SET UP CHAT SPACE",
                testTag = "people-space-create",
                enabled = !readBusy(busyDelegate),
                onClick =
                    remember(scope, api, person, spaceDelegate) {
                        {
                            // Busy is set before launching, so the button is disabled until
                            // setUpChatSpace clears it. This keeps repeated taps from starting a
                            // second request.
                            setBusy(busyDelegate, true)
                            setLineColour(lineColourDelegate, Seq1.display(0.5f))
                            setLine(lineDelegate, "Setting up their chat space…")
                            scope.launch {
                                setUpChatSpace(
                                    api,
                                    person,
                                    lineDelegate,
                                    lineColourDelegate,
                                    spaceDelegate,
                                    busyDelegate,
                                )
                            }
                        }
                    },
            )
        } else {
            RecoverButton(
                label =
                    if (readConfirmSpace(confirmSpaceDelegate)) {
                        "TAP AGAIN TO REMOVE IT"
                    } else {
                        "REMOVE CHAT SPACE"
                    },
                testTag = "people-space-remove",
                enabled = !readBusy(busyDelegate),
                onClick =
                    remember(scope, spaceDelegate, api, person) {
                        {
                            // The first tap only arms the confirmation; the second one removes.
                            if (!readConfirmSpace(confirmSpaceDelegate)) {
                                // Arming only changes the label to the tap-again text. Nothing is
                                // sent and busy is not set.
                                setConfirmSpace(confirmSpaceDelegate, true)
                            } else {
                                // The confirm flag is reset before the request starts. A later
                                // failure then shows the plain remove label again instead of
                                // leaving the removal armed.
                                setBusy(busyDelegate, true)
                                setConfirmSpace(confirmSpaceDelegate, false)
                                scope.launch {
                                    removeChatSpace(
                                        spaceDelegate,
                                        api,
                                        person,
                                        lineDelegate,
                                        lineColourDelegate,
                                        busyDelegate,
                                    )
                                }
                            }
                        }
                    },
            )
        }
    }
}

/**
 * Offers a read-only view of Sessions as this person. The button's coroutine keeps busy set until
 * openViewAsSession resolves.
 */
@Composable
private fun viewAsSection(
    person: Person,
    scope: CoroutineScope,
    app: AppHost,
    busyDelegate: MutableState<Boolean>,
    lineColourDelegate: MutableState<Color>,
    lineDelegate: MutableState<String>,
    leading: @Composable () -> Unit,
) {
    Text(
        text =
            "See Sessions the way ${person.name} sees it. You can only " +
                "look; acting as them is a separate step with a reason and a " +
                "15 minute limit. They can see every time you look.",
        modifier = Modifier.testTag("people-view-as-explain"),
        color = Seq1.display(0.6f),
        style = mono(11),
    )
    RecoverActionRow(Modifier, leading) {
        // Only the first word of the name is used. For example, "Ada Lovelace" gives "VIEW AS
        // ADA", and a name with no space is used whole.
        RecoverButton(
            label = "VIEW AS ${person.name.substringBefore(' ').uppercase()}",
            testTag = "people-view-as-open",
            enabled = !readBusy(busyDelegate),
            onClick =
                remember(scope, app, person) {
                    {
                        setBusy(busyDelegate, true)
                        setLineColour(lineColourDelegate, Seq1.display(0.5f))
                        setLine(lineDelegate, "Opening their view…")
                        scope.launch {
                            openViewAsSession(
                                app,
                                person,
                                lineDelegate,
                                lineColourDelegate,
                                busyDelegate,
                            )
                        }
                    }
                },
        )
    }
}

/**
 * Creates the space, then fetches it again so the section shows the space's real status. Busy is
 * cleared and success is shown before that fetch runs.
 */
private suspend fun setUpChatSpace(
    api: SessionsApi,
    person: Person,
    lineDelegate: MutableState<String>,
    lineColourDelegate: MutableState<Color>,
    spaceDelegate: MutableState<JsonObject?>,
    busyDelegate: MutableState<Boolean>,
) {
    try {
        api.createPrincipalSpace(person.npub)
        setBusy(busyDelegate, false)
        setLineColour(lineColourDelegate, Seq1.display(0.7f))
        setLine(lineDelegate, "Set up: they can open it with their own key.")
        // An empty reply is stored as null, so the section goes back to offering set-up rather
        // than showing an empty space.
        spaceDelegate.value = api.principalSpace(person.npub).ifEmpty { null }
    } catch (e: ApiError) {
        setBusy(busyDelegate, false)
        setLineColour(lineColourDelegate, Seq1.Amber300)
        setLine(lineDelegate, e.reason)
    }
}

/**
 * The space is dropped from local state only after the API call returns. On an ApiError it stays
 * loaded, so the remove button remains available for another try.
 */
private suspend fun removeChatSpace(
    spaceDelegate: MutableState<JsonObject?>,
    api: SessionsApi,
    person: Person,
    lineDelegate: MutableState<String>,
    lineColourDelegate: MutableState<Color>,
    busyDelegate: MutableState<Boolean>,
) {
    try {
        api.removePrincipalSpace(person.npub)
        spaceDelegate.value = null
        setBusy(busyDelegate, false)
        setLineColour(lineColourDelegate, Seq1.display(0.7f))
        setLine(lineDelegate, "Removed.")
    } catch (e: ApiError) {
        setBusy(busyDelegate, false)
        setLineColour(lineColourDelegate, Seq1.Amber300)
        setLine(lineDelegate, e.reason)
    }
}

/**
 * A null result from viewAs is taken to mean the person has not signed the agreement. A non-null
 * result navigates to the SEQ1 route.
 */
private suspend fun openViewAsSession(
    app: AppHost,
    person: Person,
    lineDelegate: MutableState<String>,
    lineColourDelegate: MutableState<Color>,
    busyDelegate: MutableState<Boolean>,
) {
    try {
        val viewAs = app.viewAs(person.npub)
        if (viewAs != null) {
            app.nav(
                Route.SEQ1,
                {
                    // Busy and the status line are cleared only inside the callback handed to nav,
                    // not right after nav is called.
                    setBusy(busyDelegate, false)
                    setLine(lineDelegate, "")
                },
            )
        } else {
            setBusy(busyDelegate, false)
            setLineColour(lineColourDelegate, Seq1.Amber300)
            setLine(
                lineDelegate,
                "${person.name} has not signed the agreement yet: " +
                    "nothing works for them until they do.",
            )
        }
    } catch (e: ApiError) {
        setBusy(busyDelegate, false)
        setLineColour(lineColourDelegate, Seq1.Amber300)
        setLine(lineDelegate, e.reason)
    }
}

/**
 * Two-tap removal of the person. The first tap only arms confirmRemoveDelegate. The second tap
 * hands a single removal draft to personSheetSign along with a completion block.
 */
private fun removeOnClick(
    person: Person,
    confirmRemoveDelegate: MutableState<Boolean>,
    scope: CoroutineScope,
    spaceDelegate: MutableState<JsonObject?>,
    api: SessionsApi,
    lineDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    lineColourDelegate: MutableState<Color>,
    onReload: suspend () -> Unit,
    app: AppHost,
) {
    val ok = "Removed: their access ended for good."
    // The first tap only arms the confirmation; the second one removes.
    if (!readConfirmRemove(confirmRemoveDelegate)) {
        setConfirmRemove(confirmRemoveDelegate, true)
    }
    else {
        personSheetSign(
            scope = scope,
            line = lineDelegate,
            busy = busyDelegate,
            lineColour = lineColourDelegate,
            onReload = onReload,
            app = app,
            api = api,
            drafts = listOf(removeDraft(person)),
            ok = ok,
        ) {
            // The completion block disarms the confirmation. It then checks whether a chat space
            // is still loaded at that moment; if so, clearChatSpace is launched in the same scope
            // so the space is cleared along with the person.
            setConfirmRemove(confirmRemoveDelegate, false)
            if (readSpace(spaceDelegate) != null) {
                scope.launch {
                    clearChatSpace(
                        spaceDelegate,
                        api,
                        person,
                        lineDelegate,
                    )
                }
            }
        }
    }
}
