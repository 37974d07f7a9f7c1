/*
 * Turns each Shortcut collected from a flow into UI changes for the sessions screen: it flips the
 * overlay flags it was given, moves ActiveRegion, asks PaneFocus or PaneScroll to act, and passes
 * session actions to SessionsViewModel. emit is the only entry point, and it reads shared holders
 * (ActiveRegion, LaunchController, Recorder, VoiceActions) at call time. The dictate-hold branch
 * keeps state between emissions in dictateHoldTarget, so a key-down and its key-up must go through
 * the same instance. Several branches read the current region through currentRegion(vm) before
 * they choose a target.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.kit.ui.Haptics
import net.midevio.sessions.app.Pane
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcut
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.voice.LaunchController
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.SessionRules
import kotlin.jvm.internal.Ref

// Handles keyboard shortcuts for the owner root screen; every shortcut is marked consumed afterwards.
internal class ShortcutCollector(
    private val dictateHoldTarget: Ref.ObjectRef<String?>,
    private val vm: SessionsViewModel,
    private val focusManager: FocusManager,
    private val showRecordings: MutableState<Boolean>,
    private val showAccount: MutableState<Boolean>,
    private val showQueues: MutableState<Boolean>,
    private val showGates: MutableState<Boolean>,
    private val showNotes: MutableState<Boolean>,
    private val showRecover: MutableState<Boolean>,
    private val showRescue: MutableState<Boolean>,
    private val selected: State<String?>,
    private val gateFocus: MutableState<String?>,
    private val showCosign: MutableState<Boolean>,
    private val signFocus: MutableState<String?>,
) : FlowCollector<Shortcut> {
    /**
     * Runs once per collected shortcut, and most branches only write MutableState values, so
     * Compose picks up the changes when it next recomposes.
     */
    override suspend fun emit(value: Shortcut) {
        when (value) {
            // Close every overlay and open the selected session's chat.
            Shortcut.ResumeSession -> {
                // All seven flags are cleared here, while OpenChat below clears only five and
                // leaves recover and rescue as they are. With nothing selected, the overlays still
                // close but no chat opens.
                showRecordings.value = false; showAccount.value = false; showQueues.value = false; showGates.value = false; showNotes.value = false; showRecover.value = false; showRescue.value = false
                selected.value?.let(vm::openChat)
            }
            Shortcut.RecordArmed -> {
                // Show the recordings screen and start a hands-free recording.
                showRecordings.value = true
                LaunchController.recordMode.value = true
                LaunchController.startHandsFree(Purpose.RECORD)
            }
            // Dictate on hold: key-down starts dictation into the selected session's composer for the
            // current region; key-up stops it only if this hold started it.
            is Shortcut.DictateHold -> if (value.down) {
                // Stores the target only if a dictation actually started, and null otherwise. For
                // example, with "abc" selected in the terminal region and the mic starting, the
                // stored target is "term:abc". With no selection it is always null.
                dictateHoldTarget.element = selected.value?.let { sel ->
                    when (currentRegion(vm)) {
                        // In the list, dictation starts only for sessions that isClaudeN accepts
                        // and only when no dictation is already running. The result of
                        // startDictation is not checked, so the selection is stored either way.
                        Region.LIST -> if (SessionRules.isClaudeN(sel) && VoiceActions.dictation.value == null) {
                            startDictation(sel)
                            sel
                        } else {
                            null
                        }
                        Region.CHAT -> if (startComposerMic(sel)) sel else null
                        Region.TERMINAL -> if (startComposerMic("term:$sel")) "term:$sel" else null
                    }
                }
            } else {
                // A key-up whose hold started nothing finds null and does nothing. Clearing the
                // target before stopping means a repeated key-up cannot stop a later recording.
                dictateHoldTarget.element?.let { held ->
                    dictateHoldTarget.element = null
                    // Stop only a dictation or draft recording aimed at this hold's target.
                    Recorder.active.value
                        ?.takeIf { it.target == held && (it.purpose == Purpose.DICTATE || it.purpose == Purpose.DRAFT) }
                        ?.let { Haptics.light(); Recorder.stop() }
                }
            }
            // Does nothing when no session is selected.
            Shortcut.CloseSelected -> selected.value?.let(vm::closeTap)
            // Up/Down: move through the list, or scroll the focused pane.
            Shortcut.Up, Shortcut.Down -> {
                // The scroll event carries -dir, so Up sends (region, 1) and Down sends (region,
                // -1).
                val dir = if (value == Shortcut.Up) -1 else 1
                val r = currentRegion(vm)
                when {
                    r == Region.LIST -> vm.navigate(dir)
                    // Hand focus back to the chat box where the chat state asks for it.
                    ChatAtPresent.downReturnsToBox(r, dir, ChatAtPresent.of(selected.value)) ->
                        PaneFocus.requests.tryEmit(Region.CHAT)
                    // Otherwise the pane scrolls itself.
                    else -> PaneScroll.events.tryEmit(r to -dir)
                }
            }
            // Sets the region directly and sends no PaneFocus request, unlike ChatReturn.
            Shortcut.ToMessages -> { focusManager.clearFocus(); ActiveRegion.region.value = Region.CHAT }
            // Request focus back on the chat composer.
            Shortcut.ChatReturn -> {
                PaneFocus.requests.tryEmit(Region.CHAT)
            }
            is Shortcut.ExtendPanes -> if (ActiveRegion.wide) vm.extendPanes(value.delta, value.terminal)
            // Runs whatever the width, while ExtendPanes above runs only when ActiveRegion.wide is
            // set.
            Shortcut.CollapsePanes -> vm.collapsePanes()
            // Pane numbers: 1 → list, 2 → right panel, 3 → terminal.
            is Shortcut.FocusPane -> {
                // Single-pane world.
                if (vm.panes.value.slots.isEmpty()) {
                    val b = selected.value
                    // The right panel is the chat when the view model shows chat for the
                    // selection, and the terminal otherwise.
                    val panelRegion = if (b != null && vm.showsChat(b)) Region.CHAT else Region.TERMINAL
                    // Number 1 always maps to the list. Number 2 maps to chat in the tri layout,
                    // and to panelRegion otherwise. Any other number maps to the terminal only in
                    // the tri layout. Numbers 2 and up give null when nothing is selected, so
                    // pressing 3 in a two-pane layout does nothing.
                    val target = when (value.number) {
                        1 -> Region.LIST
                        2 -> b?.let { if (ActiveRegion.tri) Region.CHAT else panelRegion }
                        else -> b?.takeIf { ActiveRegion.tri }?.let { Region.TERMINAL }
                    }
                    // Only wide layouts move focus. The list gets Pane.LEFT and cleared focus, and
                    // any other target gets Pane.RIGHT and a focus request.
                    if (ActiveRegion.wide && target != null) {
                        ActiveRegion.region.value = target
                        vm.setPane(if (target == Region.LIST) Pane.LEFT else Pane.RIGHT)
                        if (target == Region.LIST) {
                            focusManager.clearFocus()
                        } else {
                            PaneFocus.requests.tryEmit(target)
                        }
                    }
                } else {
                    // Tiled world: the number picks a slot, left to right.
                    vm.panes.value.slots.getOrNull(value.number - 1)?.let { slot ->
                        vm.focusPane(slot.session)
                        // Reached only when getOrNull found a slot, so numbers outside
                        // 1..slots.size do nothing. A slot opens its terminal when it is marked
                        // terminal or its session fails isClaudeN, and its chat otherwise.
                        val region = if (slot.terminal || !SessionRules.isClaudeN(slot.session)) Region.TERMINAL else Region.CHAT
                        ActiveRegion.region.value = region
                        vm.setPane(Pane.RIGHT)
                        PaneFocus.requests.tryEmit(region)
                    }
                }
            }
            // When neither condition holds, the key does nothing, since this when has no else.
            Shortcut.PaneLeft, Shortcut.PaneRight -> when {
                // Tiled world: regions are list | slot1 | slot2 | …; focus lands on the slot's
                // chat for a Claude session, otherwise on its terminal.
                ActiveRegion.wide && vm.panes.value.active -> {
                    val slots = vm.panes.value.slots
                    // Position 0 is the list, and slot k is position k+1. If the selected session
                    // is in no slot, indexOfFirst returns -1, which is coerced to 0, so the code
                    // treats it as being on slot 1.
                    val cur = if (currentRegion(vm) == Region.LIST) 0 else 1 + slots.indexOfFirst { it.session == vm.selected.value }.coerceAtLeast(0)
                    // The target is clamped to 0..slots.size. With two slots and focus on the
                    // second (cur 2), PaneRight gives 3, which is clamped to 2, so focus stays
                    // put.
                    val target = (cur + if (value == Shortcut.PaneRight) 1 else -1).coerceIn(0, slots.size)
                    if (target == 0) {
                        ActiveRegion.region.value = Region.LIST
                        vm.setPane(Pane.LEFT)
                        focusManager.clearFocus()
                    } else {
                        // target is at least 1 here, so target - 1 is always a valid slot index.
                        val slot = slots[target - 1]
                        val region = if (slot.terminal || !SessionRules.isClaudeN(slot.session)) Region.TERMINAL else Region.CHAT
                        vm.focusPane(slot.session)
                        ActiveRegion.region.value = region
                        vm.setPane(Pane.RIGHT)
                        PaneFocus.requests.tryEmit(region)
                    }
                }
                // Untiled world: step between the list and the selected session's regions.
                ActiveRegion.wide && selected.value != null -> {
                    val detail = if (vm.showsChat(selected.value!!)) Region.CHAT else Region.TERMINAL
                    // The tri layout steps list → chat → terminal. Otherwise it steps between the
                    // list and the single detail region.
                    val order = if (ActiveRegion.tri) listOf(Region.LIST, Region.CHAT, Region.TERMINAL) else listOf(Region.LIST, detail)
                    // A region not in order gives -1, which is coerced to 0 and treated as the
                    // list. For example, with order [LIST, CHAT], a current TERMINAL and
                    // PaneRight, the result is CHAT.
                    val i = order.indexOf(currentRegion(vm)).coerceAtLeast(0)
                    val target = order[(i + if (value == Shortcut.PaneRight) 1 else -1).coerceIn(0, order.lastIndex)]
                    ActiveRegion.region.value = target
                    vm.setPane(if (target == Region.LIST) Pane.LEFT else Pane.RIGHT)
                    if (target == Region.LIST) {
                        focusManager.clearFocus()
                    } else {
                        PaneFocus.requests.tryEmit(target)
                    }
                }
            }
            is Shortcut.OpenChat -> {
                // Recover and rescue stay as they are, unlike with ResumeSession.
                showRecordings.value = false; showAccount.value = false; showQueues.value = false; showGates.value = false; showNotes.value = false
                vm.openChat(value.session)
            }
            is Shortcut.OpenGate -> {
                // showGates is left for the branch below to set.
                showRecordings.value = false; showAccount.value = false; showQueues.value = false; showNotes.value = false
                // With "talk" and an id, open that gate's session; otherwise show the gates screen
                // focused on the id.
                if (value.talk && value.id != null) {
                    showGates.value = false
                    gateFocus.value = null
                    vm.openGateSession(value.id)
                } else {
                    gateFocus.value = value.id
                    // Incrementing poke gives it a new value on every open, even when the gates
                    // screen is already showing.
                    showGates.value = true; GatesStore.poke.value += 1
                }
            }
            Shortcut.OpenNotes -> {
                showRecordings.value = false; showAccount.value = false; showQueues.value = false; showGates.value = false
                // Bumps poke in the same way as the gates branch, so each open changes
                // NotesStore.poke.
                showNotes.value = true; NotesStore.poke.value += 1
            }
            Shortcut.OpenCosign -> {
                showRecordings.value = false; showAccount.value = false; showQueues.value = false; showGates.value = false; showNotes.value = false
                // No branch in this collector sets showCosign back to false.
                showCosign.value = true
            }
            // Open the sign screen focused on the given id.
            is Shortcut.OpenSign -> {
                showRecordings.value = false; showAccount.value = false; showQueues.value = false; showGates.value = false; showNotes.value = false
                // Only the focus id is set here, and no visibility flag is turned on.
                signFocus.value = value.id
            }
            // Rescue opens over the recover screen.
            Shortcut.OpenRescue -> {
                showRecordings.value = false; showAccount.value = false; showQueues.value = false; showGates.value = false; showNotes.value = false
                // Both flags are set, so the rescue screen opens over the recover screen.
                showRecover.value = true; showRescue.value = true
            }
        }
        // Called after every branch, including branches that changed nothing.
        Shortcuts.consumed()
    }
}
