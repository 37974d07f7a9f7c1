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
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionRules

@Composable
fun OwnerRootScreen(
    vm: SessionsViewModel,
    app: AppHost,
    rescueRelay: RescueRelay? = null,
) {
    BoxWithConstraints {
        val wide = maxWidth >= WideMinWidth
        // SideEffect runs after each successful composition, so the view model and the shared
        // registries see the width from the frame that was just applied.
        SideEffect { vm.setWideLayout(wide) }

        val windowWidth = maxWidth
        val multiActive = wide && panes.active
        SideEffect {
            vm.setWindowWidth(windowWidth)
            ActiveRegion.setWide(wide)
            Shortcuts.setMultiPaneActive(multiActive)
            // TRI: wide window, not multi-pane, wide enough, and a claude target selected.
            ActiveRegion.setTri(
                !multiActive && wide && windowWidth >= TriMinWidth &&
                    selected?.let { SessionRules.isClaudeN(it) } == true,
            )
        }

        val fullscreenTerm by vm.fullscreen.collectAsStateWithLifecycle()
        val live by vm.connected.collectAsStateWithLifecycle()
        var showOffline by remember { mutableStateOf(false) }
        // showOffline follows `connected`, but only after composition, so the header's online flag
        // lags the flow by one frame. The key restarts the effect on each change.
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
                        // An empty clearAndSetSemantics drops the header, bars and panes from the
                        // accessibility tree, so only the covering surface is read.
                        Modifier.clearAndSetSemantics {}
                    } else {
                        Modifier
                    },
                ),
        ) {
            Header(
                { showFilter = !showFilter },
                { showRecordings = true },
                { showAccount = true },
                wide,
                !showOffline,
                { showQueues = true },
                openGates?.size ?: 0,
                {
                    // Both branches clear gateFocus, so reopening Gates never lands on an earlier
                    // focused gate. Switching Notifications off means the shared column holds one
                    // of the two.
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
            crucial?.let { c ->
                CrucialRunBar(c, onRecover = { showRecover = true })
            }
            installerOffer?.let { InstallerOfferBar(it) }
            // One DurableJobs per host. A different AppHost gets a fresh instance.
            val jobs = remember(app) { DurableJobs.of(app) }
            DurableJobBar(jobs, onRecover = { showRecover = true })
            if (wide) {
                // Wide: the session list beside the detail column.
                val uiPrefs = remember { app.prefs("ui") }
                val density = LocalDensity.current
                // Draggable seams: list width and chat share persist in the "ui" prefs.
                var listWidthOverride by remember { mutableStateOf(uiPrefs.getFloat("list_width_dp", 0f)) }
                // 0 means no stored share, and the default split is used.
                var chatShare by remember { mutableStateOf(uiPrefs.getFloat("chat_share", 0f)) }
                var chatTermWidthPx by remember { mutableStateOf(0f) }
                val listFlash = rememberPaneFlash(region == Region.LIST)
                val chatFlash = rememberPaneFlash(region == Region.CHAT)
                val termFlash = rememberPaneFlash(region == Region.TERMINAL)
                // The detail pane flashes for any focus change away from the list, but only while
                // something is selected.
                val detailFlash = rememberPaneFlash(selected != null && region != Region.LIST)
                Row(Modifier.fillMaxSize()) {
                    // The default list width is about a quarter of the window, held to 320–440 dp.
                    // Example: 1400 dp gives 364 dp, 1000 dp gives 320 dp, and 2000 dp gives 440
                    // dp.
                    val defaultListWidth = (windowWidth * 0.26f).coerceIn(320.dp, 440.dp)
                    // Never let the list take more than half the window.
                    val maxListWidth = minOf(ListMaxWidth, windowWidth * 0.5f)
                    // 0 means no override. A stored width is clamped again here, so a width saved
                    // in a larger window still fits the current one.
                    val listWidth = (if (listWidthOverride > 0f) listWidthOverride.dp else defaultListWidth)
                        .coerceIn(ListMinWidth, maxListWidth)
                    Box(Modifier.width(listWidth).fillMaxHeight().marksRegion { Region.LIST }.paneFrame(listFlash, true)) {
                        SessionList(vm, true, onDictate)
                    }
                    // This repeats the tri test below, so the divider takes its colour from
                    // whichever pane actually sits beside the list.
                    val firstRight =
                        if (!multiActive && windowWidth >= TriMinWidth && selected?.let { SessionRules.isClaudeN(it) } == true) {
                            chatFlash.value
                        } else {
                            detailFlash.value
                        }
                    PaneDivider(
                        dividerColour(listFlash.value, firstRight),
                        { delta -> listWidthOverride = (listWidth + with(density) { delta.toDp() }).coerceIn(ListMinWidth, maxListWidth).value },
                        { uiPrefs.putFloat("list_width_dp", listWidthOverride) },
                        { uiPrefs.putFloat("list_width_dp", 0f); listWidthOverride = 0f },
                    )
                    val selectedTarget = selected
                    val tri = !multiActive && windowWidth >= TriMinWidth && selectedTarget != null &&
                        SessionRules.isClaudeN(selectedTarget)
                    // The order of branches sets precedence: Gates over Notifications over
                    // multi-pane over three panes.
                    when {
                        showGates -> Box(Modifier.weight(1f).fillMaxHeight().paneFrame(detailFlash, focusedHairline = true)) {
                            GatesScreen(
                                vm,
                                wide,
                                gateFocus,
                                { vm.select(it); showGates = false; gateFocus = null },
                                { showGates = false; gateFocus = null },
                            )
                        }
                        showNotes -> Box(Modifier.weight(1f).fillMaxHeight().paneFrame(detailFlash, focusedHairline = true)) {
                            NotificationsScreen(vm, wide) { showNotes = false }
                        }
                        multiActive -> MultiPaneRow(vm, panes.slots, selectedTarget, region, Modifier.weight(1f).fillMaxHeight())
                        // Three panes: list, chat, terminal.
                        tri && selectedTarget != null -> {
                            // With no stored share the chat gets about 48% and the terminal about
                            // 52%. The clamp keeps each pane at 0.2 or more, even for a stored
                            // value from an older layout.
                            val chatWeight = (if (chatShare > 0f) chatShare else 0.4761905f).coerceIn(0.2f, 0.8f)
                            // The chat/terminal row's pixel width is kept so drag deltas can be
                            // turned into a share.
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
                                Box(Modifier.weight(1f - chatWeight).fillMaxHeight().marksRegion { Region.TERMINAL }.paneFrame(termFlash, focusedHairline = true)) {
                                    // FabClearance keeps terminal content clear of the launch FAB,
                                    // which can sit over this pane.
                                    CompositionLocalProvider(LocalFabInset provides FabClearance) {
                                        TermView(vm, selectedTarget)
                                    }
                                }
                            }
                        }
                        else -> Box(
                            Modifier.weight(1f).fillMaxHeight()
                                .marksRegion { if (selectedTarget != null && vm.showsChat(selectedTarget)) Region.CHAT else Region.TERMINAL }
                                .paneFrame(detailFlash, focusedHairline = true),
                        ) {
                            CompositionLocalProvider(LocalFabInset provides FabClearance) {
                                if (selectedTarget != null) Selection(vm, selectedTarget)
                            }
                        }
                    }
                }
            } else {
                // Narrow windows show only the list here. The selected session opens as the
                // sliding overlay below.
                SessionList(vm, false, onDictate)
            }
        }

        // Full-screen swaps slide in from the right edge and back out.
        if (!wide) {
            // On narrow windows the selected session slides over the list from the right. The `{
            // it }` offset starts it a full width off-screen.
            AnimatedVisibility(visible = overlay && selected != null, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { selected?.let { Selection(vm, it) } }
        }
        if (wide) {
            AnimatedVisibility(visible = fullscreenTerm && selected != null, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { selected?.let { TermView(vm, it) } }
        }
        AnimatedVisibility(visible = showRecordings, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { RecordingsScreen(vm, onDone = { showRecordings = false }) }
        AnimatedVisibility(visible = showQueues, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { QueuesScreen(vm, wide, onDone = { showQueues = false }) }
        AnimatedVisibility(visible = showGates && !wide, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) {
            GatesScreen(
                vm,
                wide,
                gateFocus,
                { vm.select(it); showGates = false; gateFocus = null },
                { showGates = false; gateFocus = null },
            )
        }
        AnimatedVisibility(visible = showNotes && !wide, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { NotificationsScreen(vm, wide) { showNotes = false } }
        AnimatedVisibility(visible = showAccount, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { AccountSheet(vm, onDone = { showAccount = false }) }
        AnimatedVisibility(visible = showRecover, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { RecoverScreen(app, wide, rescueRelay, onDone = { showRecover = false }, onRequestCosign = { showRecover = false; showCosign = true }, onRescueRotated = { showRecover = false; showRescue = true }) }
        AnimatedVisibility(visible = showRescue, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { RescueKeyScreen(app, wide, rescueRelay, onDone = { showRescue = false }) }
        AnimatedVisibility(visible = showCosign, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { CosignScreen(app, wide, onDone = { showCosign = false }) }
        AnimatedVisibility(visible = signFocus != null, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { SigningScreen(signFocus, wide, onDone = { signFocus = null }) }
        AnimatedVisibility(visible = showPrincipals, enter = slideInHorizontally(tween(300)) { it }, exit = slideOutHorizontally(tween(300)) { it }) { PrincipalsScreen(app, wide, onDone = { showPrincipals = false }) }

        // The launch FAB hides while a full-screen surface sits above the panes.
        if (!(overlay && !wide || showAccount || showGates && !wide || showNotes && !wide ||
                showRecover || showCosign || showRescue || showPrincipals || signFocus != null)
        ) {
            LaunchFab(Modifier.align(Alignment.BottomEnd), wide)
        }

        // The keyboard reference ("?"); its visibility lives in the shortcut registry.
        val helpVisible by Shortcuts.helpVisible.collectAsStateWithLifecycle()
        if (helpVisible) ShortcutsModal(wide)

        // The timer is keyed on the toast text. A new text restarts the 1100 ms countdown, but the
        // same text shown again does not.
        toast?.let { t ->
            LaunchedEffect(t) { delay(1100); Toasts.clear() }
            Text(
                t,
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = 96.dp)
                    .background(Seq1.stone800, r4).border(1.dp, Seq1.display(0.2f), r4).padding(horizontal = 12.dp, vertical = 8.dp),
                color = Seq1.display, style = mono(10, tracking = Track.wide), textAlign = TextAlign.Center,
            )
        }

        // Drop target feedback while a drag hovers the window.
        if (dropHover) {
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
