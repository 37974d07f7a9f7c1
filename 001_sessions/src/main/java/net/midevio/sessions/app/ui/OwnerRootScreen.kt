/*
 * Builds the owner's main window: it gathers the view model's selection, overlay, pane and
 * connection flows, plus the shared region, toast, gate and notification stores, and lays them out
 * by window width. Narrow windows show only the session list; the selected session, queues, gates
 * and the rest slide over it. Wide windows put the list beside a detail column that holds Gates,
 * Notifications, the multi-pane row, a chat-and-terminal pair or a single pane. The open surfaces
 * are driven by MutableState flags. The header callbacks and the shortcut collector flip the same
 * flag objects. Slide-overs, the FAB, the help modal, the toast and the drop overlay are placed
 * after the column in one box, so each one draws over what comes before it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Haptics
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.CrucialRun
import net.midevio.sessions.app.recover.InstallerOffer
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionRules

/**
 * A supplied rescueRelay is used as it is. Without one, a relay is remembered per app value, so a
 * new AppHost builds a fresh relay and a recomposition with the same host keeps the old one.
 */
@Composable
fun OwnerRootScreen(
    vm: SessionsViewModel,
    app: AppHost,
    rescueRelay: RescueRelay? = null,
) {
    // One relay for the recover and rescue screens, so a sign-in on one carries to the other.
    val relay = rescueRelay ?: remember(app) { RescueRelay(app.http, { hostSigner(app) }) }
    // Held as the State object as well as delegated, because ShortcutCollector below is handed the
    // State itself rather than a snapshot of the selection.
    val selectedState = vm.selected.collectAsStateWithLifecycle()
    val selected by selectedState
    val overlay by vm.overlay.collectAsStateWithLifecycle()
    val panes by vm.panes.collectAsStateWithLifecycle()
    val region by ActiveRegion.region.collectAsStateWithLifecycle()
    val toast by VoiceActions.toast.collectAsStateWithLifecycle()
    // The surfaces over the panes; the shortcut collector below opens and closes the same states.
    val showRecordingsState = remember { mutableStateOf(false) }
    var showRecordings by showRecordingsState
    val showAccountState = remember { mutableStateOf(false) }
    var showAccount by showAccountState
    val showQueuesState = remember { mutableStateOf(false) }
    var showQueues by showQueuesState
    val showGatesState = remember { mutableStateOf(false) }
    var showGates by showGatesState
    val showNotesState = remember { mutableStateOf(false) }
    var showNotes by showNotesState
    val showRecoverState = remember { mutableStateOf(false) }
    var showRecover by showRecoverState
    val showRescueState = remember { mutableStateOf(false) }
    var showRescue by showRescueState
    val showCosignState = remember { mutableStateOf(false) }
    var showCosign by showCosignState
    // Which gate GatesScreen opens on; every path that closes Gates also resets it to null, so a
    // later open starts unfocused.
    val gateFocusState = remember { mutableStateOf<String?>(null) }
    var gateFocus by gateFocusState
    // A non-null value opens the SignScreen slide-over and also counts as covering the panes and
    // hiding the FAB.
    val signFocusState = remember { mutableStateOf<String?>(null) }
    var signFocus by signFocusState
    // These three flags are not passed to the shortcut collector, so only the header, the filter
    // toggle and the drop callbacks change them.
    var showFilter by remember { mutableStateOf(false) }
    var showPrincipals by remember { mutableStateOf(false) }
    var dropHover by remember { mutableStateOf(false) }
    // Guards uploads. onUrisDropped ignores a drop while this is true, so at most one upload from
    // this screen runs at a time.
    val uploading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val onDictate: (String) -> Unit = ::onDictationTapped
    // Bars under the header for a crucial-drive run and an installer offer; null on hosts without them.
    val crucial = remember(app) { CrucialRun.install(app) }
    val installerOffer = remember(app) { InstallerOffer.install(app) }

    // Header counts: the gate and notification lists, fetched now, on each poke and every minute.
    val openGates by GatesStore.gates.collectAsStateWithLifecycle()
    val unreadNotes by NotesStore.unread.collectAsStateWithLifecycle()
    val gatePoke by GatesStore.poke.collectAsStateWithLifecycle()
    val notesPoke by NotesStore.poke.collectAsStateWithLifecycle()
    // Keyed on the poke value: each new poke cancels the running loop and starts another, which
    // refreshes at once and restarts the 60-second wait. The loop ends only when the key changes
    // or the screen leaves composition.
    LaunchedEffect(gatePoke) { while (true) { GatesStore.refresh(vm.api); delay(60_000) } }
    LaunchedEffect(notesPoke) { while (true) { NotesStore.refresh(vm.api); delay(60_000) } }

    // Keys, dock items and links arrive as shortcuts; each is handled here, then consumed.
    val focusManager = LocalFocusManager.current
    // A plain mutable box, not Compose state, whose element starts out null; it survives
    // recompositions and is shared with the collector, so writes to it trigger no recomposition.
    val dictateHoldTarget = remember { Ref.ObjectRef<String?>() }
    // The collector is built once per view model and collects shortcut events for as long as this
    // screen stays composed; a new vm cancels it and builds another.
    LaunchedEffect(vm) {
        Shortcuts.events.collect(
            ShortcutCollector(
                dictateHoldTarget, vm, focusManager, showRecordingsState, showAccountState, showQueuesState,
                showGatesState, showNotesState, showRecoverState, showRescueState, selectedState, gateFocusState,
                showCosignState, signFocusState,
            ),
        )
    }

    // Files dropped on the window go to an armed composer, or are uploaded and their link copied.
    BoxWithConstraints(
        Modifier.fileDropTarget(
            onHover = { dropHover = it },
            onDrop = { files -> onFilesDropped({ onUrisDropped(scope, uploading, vm, it) }, files) },
        ),
    ) {
        // Example: an 800 dp window is wide (800 ≥ 780); a 700 dp one uses the narrow layout.
        val wide = maxWidth >= WideMinWidth
        // SideEffect runs after each committed composition, so the view model sees the width class
        // only once this frame's layout is settled.
        SideEffect { vm.setWideLayout(wide) }

        val windowWidth = maxWidth
        val multiActive = wide && panes.active
        SideEffect {
            vm.setWindowWidth(windowWidth.value)
            ActiveRegion.wide = wide
            Shortcuts.setMultiPaneActive(multiActive)
            // TRI: wide window, not multi-pane, wide enough, and a claude target selected.
            ActiveRegion.tri =
                !multiActive && wide && windowWidth >= TriMinWidth &&
                    selected?.let { SessionRules.isClaudeN(it) } == true
        }

        val fullscreenTerm by vm.fullscreen.collectAsStateWithLifecycle()
        val live by vm.connected.collectAsStateWithLifecycle()
        var showOffline by remember { mutableStateOf(false) }
        // showOffline starts false and is only updated by this effect, so the first frame shows
        // the header as online until the effect runs.
        LaunchedEffect(live) {
            showOffline = !live
        }

        // Whether any surface covers the session panes; covered panes are hidden from accessibility.
        val covered = selected != null && (if (wide) fullscreenTerm else overlay) ||
            showRecordings || showAccount || showQueues ||
            !wide && (showGates || showNotes) ||
            showRecover || showCosign || showRescue || showPrincipals || signFocus != null
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (covered) {
                        // Clears the semantics of the whole column and its children, so
                        // accessibility services skip the list and panes while a surface sits over
                        // them.
                        Modifier.clearAndSetSemantics {}
                    } else {
                        Modifier
                    },
                ),
        ) {
            // The callbacks are positional, so their order must match Header's parameters. The
            // gate count falls back to 0 while the store has not fetched yet (null).
            Header(
                { showFilter = !showFilter },
                { showRecordings = true },
                { showAccount = true },
                wide,
                !showOffline,
                { showQueues = true },
                openGates?.size ?: 0,
                {
                    // On a wide window the button toggles Gates in the detail column and closes
                    // Notifications. On a narrow window it only opens the Gates slide-over, which
                    // closes through its own back handlers.
                    if (wide) {
                        // Wide: Gates and Notifications share the detail column, one at a time.
                        gateFocus = null
                        showNotes = false
                        showGates = !showGates
                    } else {
                        showGates = true
                    }
                },
                unreadNotes,
                {
                    if (wide) {
                        showGates = false
                        gateFocus = null
                        showNotes = !showNotes
                    } else {
                        showNotes = true
                    }
                },
                { showRecover = true },
                { showPrincipals = true },
            )
            // The filter sits between the header and the bars and pushes the rest of the column
            // down while shown.
            if (showFilter) SessionFilter(vm)
            crucial?.let { c ->
                CrucialRunBar(c, onOpen = { showRecover = true })
            }
            installerOffer?.let { InstallerOfferBar(it) }
            // Remembered per app, so the job bar keeps one DurableJobs instance across
            // recompositions; unlike the two bars above, it is shown whether or not anything is
            // running.
            val jobs = remember(app) { DurableJobs.of(app) }
            DurableJobBar(jobs, onOpen = { showRecover = true })
            if (wide) {
                // Wide: the session list beside the detail column.
                val uiPrefs = remember { app.prefs("ui") }
                val density = LocalDensity.current
                // Draggable seams: list width and chat share persist in the "ui" prefs.
                var listWidthOverride by remember { mutableStateOf(uiPrefs.getFloat("list_width_dp", 0f)) }
                var chatShare by remember { mutableStateOf(uiPrefs.getFloat("chat_share", 0f)) }
                // The measured pixel width of the chat-and-terminal row; until it is first
                // measured it is 0 and chat-share drags are ignored.
                var chatTermWidthPx by remember { mutableStateOf(0f) }
                val listFlash = rememberPaneFlash(region == Region.LIST)
                val chatFlash = rememberPaneFlash(region == Region.CHAT)
                val termFlash = rememberPaneFlash(region == Region.TERMINAL)
                // The detail column flashes for any focused region except the list, and only while
                // a session is selected.
                val detailFlash = rememberPaneFlash(selected != null && region != Region.LIST)
                Row(Modifier.fillMaxSize()) {
                    // Example: a 1000 dp window gives 260 dp, raised to 320; 1600 dp gives 416 dp;
                    // 2000 dp gives 520 dp, cut to 440.
                    val defaultListWidth = (windowWidth * 0.26f).coerceIn(320.dp, 440.dp)
                    // Never let the list take more than half the window.
                    val maxListWidth = minOf(ListMaxWidth, windowWidth * 0.5f)
                    val listWidth = (if (listWidthOverride > 0f) listWidthOverride.dp else defaultListWidth)
                        .coerceIn(ListMinWidth, maxListWidth)
                    Box(Modifier.width(listWidth).fillMaxHeight().marksRegion { Region.LIST }.paneFrame(listFlash, true)) {
                        SessionList(vm, true, onDictate)
                    }
                    // Picks the flash of whichever pane touches the divider's right side. The test
                    // is the same three-pane rule used for tri below.
                    val firstRight =
                        if (!multiActive && windowWidth >= TriMinWidth && selected?.let { SessionRules.isClaudeN(it) } == true) {
                            chatFlash.value
                        } else {
                            detailFlash.value
                        }
                    // The drag delta arrives in pixels and is turned into dp before clamping.
                    // Example: list at 320 dp, a 40 px drag at density 2 adds 20 dp, giving 340.
                    // The second callback saves the width. The third clears both the stored value
                    // and the override.
                    PaneDivider(
                        dividerColour(listFlash.value, firstRight),
                        { delta -> listWidthOverride = (listWidth + with(density) { delta.toDp() }).coerceIn(ListMinWidth, maxListWidth).value },
                        { uiPrefs.putFloat("list_width_dp", listWidthOverride) },
                        { uiPrefs.putFloat("list_width_dp", 0f); listWidthOverride = 0f },
                    )
                    val selectedTarget = selected
                    val tri = !multiActive && windowWidth >= TriMinWidth && selectedTarget != null &&
                        SessionRules.isClaudeN(selectedTarget)
                    // Order decides precedence: open Gates or Notifications replace any pane
                    // layout, and multi-pane wins over the three-pane split.
                    when {
                        showGates -> Box(Modifier.weight(1f).fillMaxHeight().paneFrame(detailFlash, right = true)) {
                            GatesScreen(
                                vm,
                                wide,
                                gateFocus,
                                { vm.select(it); showGates = false; gateFocus = null },
                                { showGates = false; gateFocus = null },
                            )
                        }
                        showNotes -> Box(Modifier.weight(1f).fillMaxHeight().paneFrame(detailFlash, right = true)) {
                            NotificationsScreen(vm, wide) { showNotes = false }
                        }
                        multiActive -> MultiPaneRow(vm, panes.slots, selectedTarget, region, Modifier.weight(1f).fillMaxHeight())
                        // Three panes: list, chat, terminal.
                        tri && selectedTarget != null -> {
                            // A chatShare of 0 means "not set", so the default weight is used;
                            // either way the weight stays within 0.2–0.8 so neither pane
                            // disappears.
                            val chatWeight = (if (chatShare > 0f) chatShare else 0.4761905f).coerceIn(0.2f, 0.8f)
                            // The row's pixel width turns a drag into a share. Example: weight
                            // 0.5, row 1000 px, a 100 px drag gives 0.6.
                            Row(Modifier.weight(1f).fillMaxHeight().onSizeChanged { chatTermWidthPx = it.width.toFloat() }) {
                                Box(Modifier.weight(chatWeight).fillMaxHeight().marksRegion { Region.CHAT }.paneFrame(chatFlash)) {
                                    ChatView(vm, selectedTarget, false, {})
                                }
                                PaneDivider(
                                    dividerColour(chatFlash.value, termFlash.value),
                                    { delta -> if (chatTermWidthPx > 0f) chatShare = (chatWeight + delta / chatTermWidthPx).coerceIn(0.2f, 0.8f) },
                                    { uiPrefs.putFloat("chat_share", chatShare) },
                                    { uiPrefs.putFloat("chat_share", 0f); chatShare = 0f },
                                )
                                Box(Modifier.weight(1f - chatWeight).fillMaxHeight().marksRegion { Region.TERMINAL }.paneFrame(termFlash, right = true)) {
                                    // Gives the terminal FabClearance through LocalFabInset,
                                    // because the FAB floats over this right-hand pane.
                                    CompositionLocalProvider(LocalFabInset provides FabClearance) {
                                        ChatTerminal(vm, selectedTarget)
                                    }
                                }
                            }
                        }
                        else -> Box(
                            Modifier.weight(1f).fillMaxHeight()
                                .marksRegion { if (selectedTarget != null && vm.showsChat(selectedTarget)) Region.CHAT else Region.TERMINAL }
                                .paneFrame(detailFlash, right = true),
                        ) {
                            CompositionLocalProvider(LocalFabInset provides FabClearance) {
                                SessionPane(selectedTarget, vm)
                            }
                        }
                    }
                }
            } else {
                // Narrow: only the list is laid out here; the selected session arrives through the
                // SlideOver below.
                SessionList(vm, false, onDictate)
            }
        }

        // Full-screen swaps slide in from the right edge and back out ([SlideOver]).
        if (!wide) {
            // On narrow windows the selected session slides over the list from the right.
            SlideOver(overlay && selected != null) {
                selected?.let { s ->
                    // System back closes the overlay; the chat's own back control goes
                    // through chatBack(), the terminal's closes the overlay.
                    PlatformBackHandler(onBack = vm::closeOverlay)
                    if (vm.showsChat(s)) ChatView(vm, s, true, vm::chatBack) else TerminalView(vm, s, true, onBack = vm::closeOverlay)
                }
            }
        }
        if (wide) {
            // On a wide window only full-screen terminal mode covers the panes; the plain overlay
            // flag is used only by the narrow branch.
            SlideOver(fullscreenTerm && selected != null) {
                selected?.let { s ->
                    PlatformBackHandler(onBack = vm::closeOverlay)
                    TerminalView(vm, s, true, onBack = vm::closeOverlay)
                }
            }
        }
        SlideOver(showRecordings) {
            PlatformBackHandler(onBack = { showRecordings = false })
            RecordingsScreen(vm) { showRecordings = false }
        }
        SlideOver(showQueues) {
            PlatformBackHandler(onBack = { showQueues = false })
            QueuesScreen(vm, wide) { showQueues = false }
        }
        SlideOver(showGates && !wide) {
            PlatformBackHandler(onBack = { showGates = false; gateFocus = null })
            GatesScreen(
                vm,
                wide,
                gateFocus,
                { vm.select(it); showGates = false; gateFocus = null },
                { showGates = false; gateFocus = null },
            )
        }
        SlideOver(showNotes && !wide) {
            PlatformBackHandler(onBack = { showNotes = false })
            NotificationsScreen(vm, wide) { showNotes = false }
        }
        SlideOver(showAccount) {
            PlatformBackHandler(onBack = { showAccount = false })
            AccountManagerScreen(vm) { showAccount = false }
        }
        // RecoverScreen's callbacks swap surfaces: asking for a cosign closes Recover and opens
        // the cosign screen, and a rotated rescue opens the rescue screen with the shared relay.
        SlideOver(showRecover) { RecoverScreen(app, wide, relay, onDone = { showRecover = false }, onRequestCosign = { showRecover = false; showCosign = true }, onRescueRotated = { showRecover = false; showRescue = true }) }
        SlideOver(showRescue) {
            PlatformBackHandler { showRescue = false }
            RescueScreen(app, wide, onBack = { showRescue = false }, rescueRelay = relay)
        }
        SlideOver(showCosign) {
            PlatformBackHandler { showCosign = false }
            RestoreCosignScreen(app, wide) { showCosign = false }
        }
        SlideOver(signFocus != null) {
            PlatformBackHandler { signFocus = null }
            // Hold the last non-null focus, so the pane keeps showing it after signFocus is cleared.
            val frozen = remember { mutableStateOf("") }
            // Written during composition, so the exit animation keeps drawing the last focus after
            // signFocus returns to null.
            signFocus?.let { frozen.value = it }
            SignScreen(frozen.value, wide) { signFocus = null }
        }
        SlideOver(showPrincipals) {
            PlatformBackHandler { showPrincipals = false }
            PrincipalsScreen(app, wide) { showPrincipals = false }
        }

        // The launch FAB hides while a full-screen surface sits above the panes.
        if (!(overlay && !wide || fullscreenTerm && wide && selected != null || showQueues ||
                showAccount || showGates && !wide || showNotes && !wide ||
                showRecover || showCosign || showRescue || showPrincipals || signFocus != null)
        ) {
            // Anchored to the box's bottom-end corner, the same edge the panes keep FabClearance
            // free for.
            LaunchFab(Modifier.align(Alignment.BottomEnd), wide)
        }

        // The keyboard reference ("?"); its visibility lives in the shortcut registry.
        val helpVisible by Shortcuts.helpVisible.collectAsStateWithLifecycle()
        // Placed after the slide-overs, so the reference draws over any open surface.
        if (helpVisible) ShortcutsModal(wide)
        // The header's ⋯ menu (also Preferences and Settings… in the app menu).
        HeaderMenuOverlay(app)

        // Keyed on the text: a different toast restarts the 1100 ms timer, while the same text
        // posted again during that time does not.
        toast?.let { t ->
            LaunchedEffect(t) { delay(1100); VoiceActions.showToast(null) }
            Text(
                t,
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = 96.dp)
                    .background(Seq1.stone800, r4).border(1.dp, Seq1.display(0.2f), r4).padding(horizontal = 12.dp, vertical = 8.dp),
                color = Seq1.display, style = mono(10, tracking = Track.wide), textAlign = TextAlign.Center,
            )
        }

        // Drop target feedback while a drag hovers the window.
        if (dropHover) {
            // Placed last in the box, so the hover tint and label draw over every surface and the
            // FAB.
            Box(
                Modifier.fillMaxSize().background(Seq1.teal(0.06f)).border(2.dp, Seq1.teal(0.6f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "DROP TO ATTACH — LINK COPIED WHEN READY",
                    Modifier.background(Seq1.stone900, r4).border(1.dp, Seq1.teal(0.4f), r4).padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Seq1.teal, style = mono(11, tracking = Track.x2),
                )
            }
        }
    }
}

/** From this width the list sits beside the detail: the list rail's least width (320 dp) beside
 *  a terminal pane's least width ([net.midevio.sessions.app.PaneRules.TERMINAL_MIN_DP], 460 dp). */
val WideMinWidth = 780.dp

/** From this width a claude-N selection shows chat and terminal side by side: the 320 dp rail
 *  plus PaneRules' chat (340 dp) and terminal (460 dp) minimums. */
val TriMinWidth = 1120.dp

/** The bounds a dragged list width is held to. */
val ListMinWidth = 280.dp
val ListMaxWidth = 640.dp

/** Room kept clear at the end of a pane for the launch FAB: its 56 dp and its 16 dp margin. */
val FabClearance = 72.dp

/**
 * The terminal half of the three-pane split: not full screen, with a no-op back, and it can ask
 * the view model for full-screen mode.
 */
@Composable
private fun ChatTerminal(vm: SessionsViewModel, s: String) {
    TerminalView(vm, s, false, {}, onFullscreen = { vm.openFullscreen() })
}

/**
 * The single detail pane: an empty pane with no selection, otherwise chat or terminal by the view
 * model's showsChat rule, matching the region marker used with it.
 */
@Composable
private fun SessionPane(id: String?, vm: SessionsViewModel) {
    when {
        id == null -> EmptyPane(vm)
        vm.showsChat(id) -> ChatView(vm, id, false, {})
        else -> TerminalView(vm, id, false, {}, onFullscreen = { vm.openFullscreen() })
    }
}

/**
 * The dictation value pairs a session with a phase. When nothing is dictating, a tap starts
 * dictation on session s. A tap on the session that is recording gives a light haptic and stops
 * the recorder.
 */
private fun onDictationTapped(s: String) {
    when (val cur = VoiceActions.dictation.value) {
        null -> startDictation(s)
        // Recording on this session → stop; any other phase is left alone.
        else -> if (cur.first == s && cur.second == DictatePhase.RECORDING) { Haptics.light(); Recorder.stop() }
    }
}

/**
 * Files dropped while an upload is running, or an empty list, are ignored rather than queued.
 */
private fun onUrisDropped(
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    vm: SessionsViewModel,
    uris: List<PickedFile>
) {
    // The flag is set before launching, so a second drop in the same frame already sees it.
    if (uris.isNotEmpty() && !uploading.value) {
        uploading.value = true
        scope.launch {
            try {
                vm.uploadAttachments(uris)
            } finally {
                // Cleared in finally, so a failed or cancelled upload still lets the next drop
                // through.
                uploading.value = false
            }
        }
    }
}

// An armed composer takes the dropped files first; otherwise they are attached here.
private fun onFilesDropped(attach: (List<PickedFile>) -> Unit, files: List<PickedFile>) {
    // deliver returns true when an armed composer took the files; only otherwise are they handed
    // to attach, so each drop goes to one place.
    if (!ComposerDrop.deliver(files)) attach(files)
}

/**
 * A full-screen surface that slides in from the right edge (starting a full width off-screen) and
 * back out. It takes the pointer hits over it, so a click on its empty parts doesn't reach the
 * header or list beneath.
 */
@Composable
private fun SlideOver(visible: Boolean, content: @Composable () -> Unit) {
    // Enter and exit both run for 300 ms. AnimatedVisibility keeps the content composed until the
    // exit finishes, which is why content must still draw sensibly after its flag has turned
    // false.
    AnimatedVisibility(
        visible,
        Modifier.pointerInput(Unit) {},
        enter = slideInHorizontally(tween(300)) { it },
        exit = slideOutHorizontally(tween(300)) { it },
    ) { content() }
}
