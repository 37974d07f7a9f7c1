package net.midevio.sessions.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.ClientReporter
import net.midevio.sessions.app.ui.GatesStore
import net.midevio.sessions.app.ui.TextFocus
import net.midevio.sessions.app.ui.uploadPickedFiles
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.GateSessionResult
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.SeqResult
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionPrefs
import net.midevio.sessions.core.SessionRules
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.StateFrame
import net.midevio.sessions.core.isNotRunning
import net.midevio.sessions.core.isSessionGone
import net.midevio.sessions.core.stateFrames

/**
 * Session state and actions for the app, kept in a [ViewModel] so the flows and jobs
 * outlive the screen.
 */
class SessionsViewModel(private val app: AppHost) : ViewModel() {
    val api = SessionsApi(app.apiBase, app.http) { app.token().token }
    private val local = app.prefs("seq1_ui")

    @Volatile private var lastFrameAt = 0L
    private val _clock = MutableStateFlow(System.currentTimeMillis())
    val clock: StateFlow<Long> = _clock.asStateFlow()
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * The initial value is the cached frame, so the UI has data before the stream delivers. Every
     * frame refreshes lastFrameAt, which the 1Hz loop compares against 6s.
     */
    val state: StateFlow<StateFrame?> = api.stateFrames(onAlive = {
        lastFrameAt = System.currentTimeMillis(); _connected.value = true
    }).onEach { frame ->
        lastFrameAt = System.currentTimeMillis(); _connected.value = true
        // Panes are pruned before autoSelect, so autoSelect sees any selection prunePanes already
        // moved to a survivor. An empty session list skips both, so an empty frame never collapses
        // the grid or clears the selection.
        pruneStaleCloseStages(frame)
        app.cache.saveState(frame)
        if (frame.sessions.isNotEmpty()) { prunePanes(frame.sessions); autoSelect(frame.sessions) }
        // This runs after autoSelect, so an adopted remote focus wins over the automatic pick from
        // the same frame.
        applyRemoteFocus(frame.focus)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), app.cache.loadState()) //upstream runs only while collected, with a 5s grace

    private val _prefs = MutableStateFlow(loadLocalPrefs())
    val prefs: StateFlow<SessionPrefs> = _prefs.asStateFlow()
    private var prefsLoaded = false
    private val _healTasks = MutableStateFlow<Map<String, HealTaskInfo>>(emptyMap())
    val healTasks: StateFlow<Map<String, HealTaskInfo>> = _healTasks.asStateFlow()
    private val _selected = MutableStateFlow(local.getString("selected")?.ifEmpty { null })
    val selected: StateFlow<String?> = _selected.asStateFlow()
    private val _overlay = MutableStateFlow(false)
    val overlay: StateFlow<Boolean> = _overlay.asStateFlow()
    private val _pane = MutableStateFlow(Pane.LEFT)
    val pane: StateFlow<Pane> = _pane.asStateFlow()
    //Per claude-N chat names that show the terminal instead of the chat pane.
    private val _terminalMode = MutableStateFlow<Set<String>>(emptySet())
    val terminalMode: StateFlow<Set<String>> = _terminalMode.asStateFlow()
    //Multi-pane (grid) selection, persisted locally.
    private val _panes = MutableStateFlow(PaneSelection.decode(local.getString("panes")))
    val panes: StateFlow<PaneSelection> = _panes.asStateFlow()
    //Last known window width in dp; PaneRules' capacity checks use it.
    private var windowDp = 1440f
    //Wall-clock since a pane session last dropped out of state.sessions, keyed by session name. The pruner only drops a pane once its session has been missing for the grace window.
    private val paneMissingSince = HashMap<String, Long>()
    //Last local interaction (from userActivity); SelectionRules weighs it when a remote focus arrives.
    private var lastUserActivity = 0L
    //Last focus this device wrote to the server.
    private var lastFocusWrite = 0L
    //Most recent local keystroke/edit in a text field.
    internal var lastTyping = 0L

    //Just-created session to highlight once in the list.
    private val _newSession = MutableStateFlow<String?>(null)
    val newSession: StateFlow<String?> = _newSession.asStateFlow()

    //Kill-in-progress, hidden optimistically while the server confirms.
    internal val _pendingDeletes = MutableStateFlow<Set<String>>(emptySet())
    //Force-idle in progress.
    private val _forcedIdle = MutableStateFlow<Set<String>>(emptySet())
    val forcedIdle: StateFlow<Set<String>> = _forcedIdle.asStateFlow()
    //Per-session close-down tap stage.
    private val _closeStage = MutableStateFlow<Map<String, CloseStage>>(emptyMap())
    val closeStage: StateFlow<Map<String, CloseStage>> = _closeStage.asStateFlow()
    //Pending per-session stage timers (kept so a later tap or a reset can cancel one in flight).
    private val closeTimers = mutableMapOf<String, Job>()
    //instance_id each close-down stage was armed against - lets pruneStaleCloseStages drop a stage when its session is replaced under the same name.
    private val stageInstance = HashMap<String, String?>()

    //Surfaced to the UI; cleared by clearError.
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    //True when there is still no state 12s after start - offers Retry.
    private val _stuck = MutableStateFlow(false)
    val stuck: StateFlow<Boolean> = _stuck.asStateFlow()

    //Displayed list; pending deletes hidden optimistically.
    val visible: StateFlow<List<SessionEntry>> = combine(
        state, prefs, _pendingDeletes, _newSession,
    ) { st, pr, pending, nw ->
        visibleSessionEntries(st, pr, pending, nw)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        Shortcuts.selected.value = _selected.value //mirrored for the keyboard shortcuts
        viewModelScope.launch { //1Hz clock; also marks the stream disconnected after 6s without a frame
            while (true) { delay(1000); _clock.value = System.currentTimeMillis()
                // lastFrameAt starts at 0, so this stays false until a frame arrives.
                if (System.currentTimeMillis() - lastFrameAt > 6000) _connected.value = false
            }
        }
        // prefsLoaded turns true whether or not the fetch succeeded, so after a failed fetch later
        // edits are still pushed to the server.
        viewModelScope.launch { runCatching { api.getPrefs() }.onSuccess { _prefs.value = it; saveLocalPrefs(it) }; prefsLoaded = true }
        // A failed poll keeps the previous heal-task map; polling repeats every 30s.
        viewModelScope.launch { while (true) { runCatching { api.sessionTasks() }.getOrNull()?.also { _healTasks.value = it.heal_tasks }; delay(30_000) } }
        // One-shot check; retryNow clears the flag.
        viewModelScope.launch { delay(12_000); if (state.value == null) _stuck.value = true }
        // select writes focus to the server, and lastFocusWrite is stamped first so the
        // remote-focus rule sees this device as the recent writer.
        viewModelScope.launch { VoiceActions.launched.collect { name -> lastFocusWrite = System.currentTimeMillis(); select(name) } } //new session → auto-open
    }

    fun refreshGates() { viewModelScope.launch { GatesStore.refresh(api) } }
    //Open an awaiting gate's session, then jump straight into its chat; failures show a toast.
    fun openGateSession(id: String) {
        viewModelScope.launch {
            try {
                val r = api.openGateSession(id)
                refreshGates()
                openChat(r.session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                VoiceActions.showToast(
                    if (e.status == 404) "That gate is no longer open"
                    else "Could not open a session for that gate (${e.status})",
                )
            } catch (_: Exception) {
                VoiceActions.showToast("Could not reach the server to open that gate's session")
            }
        }
    }

    //User interaction (a tap/scroll/keystroke on this device) — the positive half of SelectionRules' remote-focus rule.
    fun userActivity() { lastUserActivity = System.currentTimeMillis() }
    //A local keystroke/edit in a text field — implies activity, so it also refreshes lastUserActivity.
    fun typing() { userActivity(); lastTyping = lastUserActivity }

    //Any select collapses a populated grid back to the single view.
    fun select(session: String?, writeFocus: Boolean = true) {
        if (_panes.value.slots.isNotEmpty()) setPanes(PaneSelection())
        setSelected(session, writeFocus)
    }

    private fun setSelected(session: String?, writeFocus: Boolean = true) {
        _selected.value = session
        Shortcuts.selected.value = session
        local.putString("selected", session ?: "") // "" stores no selection
        //Write focus to the server only when asked, so it never mirrors an external focus.
        if (session != null && writeFocus) { lastFocusWrite = System.currentTimeMillis(); viewModelScope.launch { runCatching { api.setFocus(session) } } }
    }

    private val _fullscreen = MutableStateFlow(false)
    val fullscreen: StateFlow<Boolean> = _fullscreen.asStateFlow()
    private var wideLayout = false //set by the UI while the two-pane layout is shown
    private val chatHistory = ArrayList<String>()
    /**
     * The back stack is reset when the overlay was closed, so it only spans one overlay visit.
     * Consecutive repeats are not pushed. Example: open A, open B, back → A, back → list.
     */
    fun openChat(session: String) { _terminalMode.value -= session; select(session, writeFocus = false); if (!_overlay.value) chatHistory.clear(); if (chatHistory.lastOrNull() != session) chatHistory.add(session); _overlay.value = true }
    //The chat overlay's back: step to the previous chat, or out to the list.
    fun chatBack() { if (chatHistory.size > 1) { chatHistory.removeAt(chatHistory.lastIndex); val prev = chatHistory.last(); _terminalMode.value -= prev; select(prev, writeFocus = false) } else { chatHistory.clear(); closeOverlay() } }
    fun openTerminal(session: String) { _terminalMode.value += session; select(session, writeFocus = false); _overlay.value = true }
    fun closeOverlay() { _overlay.value = false; _fullscreen.value = false }
    fun openFullscreen() { _fullscreen.value = true }
    fun setWindowWidth(dp: Float) { windowDp = dp }

    private fun setPanes(sel: PaneSelection) {
        _panes.value = sel
        local.putString("panes", sel.encode())
        //Seed the terminal flags the selection asks for, matching how openTerminal does it.
        sel.slots.filter { SessionRules.isClaudeN(it.session) }.forEach { slot ->
            _terminalMode.value = if (slot.terminal) _terminalMode.value + slot.session else _terminalMode.value - slot.session
        }
    }
    /** Applies a step produced by PaneRules; false when it was refused. */
    private fun applyStep(step: PaneStep): Boolean {
        step.refused?.let { VoiceActions.showToast(if (it == Refusal.FULL) "Three panes is the limit — drop one first" else "No room for another pane at this width"); return false }
        // Skips the persisted write when the step changes nothing.
        if (step.sel == _panes.value && step.focus == null) return true //nothing changed
        if (step.sel.active) {
            setPanes(step.sel)
            step.focus?.let { setSelected(it, writeFocus = false) }
        } else {
            // A single-pane result falls back to the single view, on its slot or else on the
            // step's focus.
            val only = step.sel.slots.firstOrNull()?.session ?: step.focus
            setPanes(PaneSelection())
            if (only != null) setSelected(only, writeFocus = false)
        }
        return true
    }

    /**
     * False when nothing is selected.
     */
    private fun focusedTerminal() =
        _selected.value?.let { !showsChat(it) } == true

    //Grow or shrink the pane grid by delta.
    fun extendPanes(delta: Int, terminal: Boolean) {
        userActivity()
        applyStep(PaneRules.extend(_panes.value, visible.value.map { it.name }, _selected.value, focusedTerminal(), delta, terminal, windowDp))
    }

    //Add or remove a session's pane.
    fun togglePane(session: String, terminal: Boolean = false) {
        userActivity()
        applyStep(PaneRules.toggle(_panes.value, visible.value.map { it.name }, _selected.value, focusedTerminal(), session, windowDp, terminal))
    }

    //A tap on a pane moves the selection to its session.
    fun focusPane(session: String) {
        // Selection follows the tapped pane without a server focus write.
        if (_panes.value.has(session) && _selected.value != session) setSelected(session, writeFocus = false)
    }

    //Collapse back to single-pane mode.
    fun collapsePanes() { if (_panes.value.slots.isNotEmpty()) setPanes(PaneSelection()) }

    //Flip one pane between chat and terminal without changing membership.
    fun setPaneMode(session: String, terminal: Boolean) {
        // Ignored in single view, where there is no pane to flip.
        if (_panes.value.active) setPanes(PaneRules.withMode(_panes.value, session, terminal))
    }
    //Drop panes whose session has been gone past the grace window, and move the selection to a survivor.
    private fun prunePanes(sessions: List<SessionEntry>) {
        val cur = _panes.value
        if (cur.slots.isEmpty()) return
        val now = System.currentTimeMillis()
        val present = sessions.map { it.name }.toSet()
        //A pane session missing for less than 4s is kept; the stamp is cleared on re-appearance so a returning session earns a fresh grace.
        cur.slots.forEach { s ->
            if (s.session in present) paneMissingSince.remove(s.session)
            else paneMissingSince.getOrPut(s.session) { now }
        }
        // Example: a pane session is first missed at t=10.0s. It is kept on a frame at 13.9s and
        // dropped on the first frame at or after 14.0s.
        val gone = paneMissingSince.filterValues { now - it >= 4_000L }.keys
        if (gone.isEmpty()) return
        gone.forEach { paneMissingSince.remove(it) }
        val leftSlots = cur.slots.map { it.session }.filterNot { it in gone }.toSet()
        val next = PaneRules.prune(cur, leftSlots)
        setPanes(next)
        // An inactive result means one pane or none. The selection follows the lone survivor.
        if (!next.active) next.slots.firstOrNull()?.let { setSelected(it.session, writeFocus = false) } //back to single view on the lone survivor
        else if (_selected.value in gone) setSelected(next.slots.first().session, writeFocus = false)
    }
    fun setPane(p: Pane) { _pane.value = p }
    fun showsChat(session: String) = SessionRules.isClaudeN(session) && session !in _terminalMode.value
    fun setWideLayout(wide: Boolean) { wideLayout = wide }
    private val disappearance = SelectionRules.Disappearance() //decides when a vanished selection should be replaced
    private fun autoSelect(sessions: List<SessionEntry>) {
        //When the selected session has disappeared, pick another one: first from the visible list, else from the frame.
        val cur = _selected.value
        // A null selection counts as not present.
        val present = cur != null && sessions.any { it.name == cur }
        if (!disappearance.shouldReselect(cur, present, System.currentTimeMillis())) return
        // Prefers the visible list, which hides pending deletes, and never re-picks the vanished
        // name.
        val n = visible.value.firstOrNull { it.name != cur } ?: sessions.firstOrNull { it.name != cur }
        n?.let { select(it.name, writeFocus = false) }
    }

    //StateFrame.focus from other devices is adopted only when SelectionRules says this device has no focus of its own in play.
    private fun applyRemoteFocus(focus: String?) {
        val adopt = SelectionRules.adoptRemoteFocus(
            focus = focus, selected = _selected.value, detailShowing = wideLayout || _overlay.value,
            typing = SelectionRules.typingNow(TextFocus.inTextField, System.currentTimeMillis(), lastTyping), dictating = VoiceActions.dictation.value != null,
            now = System.currentTimeMillis(), lastUserActivity = lastUserActivity,
            lastFocusWrite = lastFocusWrite)
        if (adopt && focus != null) {
            //Write the field directly, not via setSelected (which would launch api.setFocus and let two devices ping-pong the server).
            _selected.value = focus
            Shortcuts.selected.value = focus
        }
    }

    //Step through the list by delta, wrapping around; no focus write.
    fun navigate(delta: Int) { val v = visible.value; if (v.size < 2) return; val i = v.indexOfFirst { it.name == _selected.value }; if (i >= 0) select(v[(i + delta + v.size) % v.size].name, writeFocus = false) }
    /**
     * When the selection is not a chat, counting starts at index 0. With chats [a,b,c] and delta 1
     * that opens b. Wrapping: i=0, delta −1 → (0−1+3)%3 = 2.
     */
    fun cycleChat(delta: Int) { val chats = visible.value.filter { SessionRules.isClaudeN(it.name) }; if (chats.isEmpty()) return; val i = chats.indexOfFirst { it.name == _selected.value }; openChat(chats[((if (i < 0) 0 else i) + delta + chats.size) % chats.size].name) }

    /**
     * Cleared only if still the same session, so an earlier timer never clears a later highlight.
     */
    fun markNew(session: String) { _newSession.value = session; viewModelScope.launch { delay(3000); if (_newSession.value == session) _newSession.value = null } }
    fun setPrefs(p: SessionPrefs) {
        _prefs.value = p
        saveLocalPrefs(p)
        if (prefsLoaded) viewModelScope.launch { runCatching { api.savePrefs(p) } } //until the first fetch has finished, local defaults are not pushed over the server's copy
    }
    /**
     * A missing or malformed stored value throws inside runCatching and falls back to defaults.
     */
    private fun loadLocalPrefs() = runCatching { Json.decodeFromString<SessionPrefs>(local.getString("prefs")!!) }.getOrDefault(SessionPrefs())
    private fun saveLocalPrefs(p: SessionPrefs) = local.putString("prefs", Json.encodeToString(SessionPrefs.serializer(), p))
    /**
     * A blank label resets the name to the session name.
     */
    fun rename(session: String, label: String) = act { api.rename(session, label.trim().ifEmpty { session }) }
    /**
     * The flag is held for 5s after the call whether it failed or not.
     */
    fun forceIdle(session: String) { _forcedIdle.value += session; viewModelScope.launch { runCatching { api.forceIdle(session) }; delay(5000); _forcedIdle.value -= session } }

    /**
     * Close-down ladder tap. Tap 1 (idle) arms the stage for 2.5s; tap 2 sends the close-down
     * instruction (ARMED → CLOSING), or kills an orphan shell straight away; a tap while CLOSING
     * arms FORCE for 2s, and a tap on FORCE kills.
     */
    fun closeTap(session: String) {
        // Cancel the pending timer before reading the stage. Otherwise an expiring timer could
        // overwrite the stage this tap sets.
        closeTimers.remove(session)?.cancel()
        when (_closeStage.value[session]) {
            // An unanswered first tap falls back to idle after 2.5s.
            null -> { setStage(session, CloseStage.ARMED); closeTimers[session] = viewModelScope.launch { delay(2500); setStage(session, null) } }
            CloseStage.ARMED -> {
                //A bare shell has nobody to read the close-down - kill it straight away.
                if (state.value?.sessions?.firstOrNull { it.name == session }?.let(SessionRules::isOrphanShell) == true) { kill(session); return }
                setStage(session, CloseStage.CLOSING)
                viewModelScope.launch {
                    try { api.inject(session, "run the close-down procedure, then terminate this session. Do this even when nothing was left to do. If this session was handling an email that needs no action, mark it no action yourself.") }
                    catch (e: ApiException) { if (e.isSessionGone()) kill(session, gone = true) else if (e.isNotRunning()) kill(session, orphanShell = true) else { setStage(session, null); _error.value = e.message; ClientReporter.error("close-down inject", e) } }
                    catch (e: Exception) { setStage(session, null); _error.value = e.message; ClientReporter.error("close-down inject", e) }
                }
            }
            // FORCE expires back to CLOSING, not to idle, since the close-down instruction was
            // already sent.
            CloseStage.CLOSING -> { setStage(session, CloseStage.FORCE); closeTimers[session] = viewModelScope.launch { delay(2000); setStage(session, CloseStage.CLOSING) } }
            CloseStage.FORCE -> kill(session)
        }
    }
    /** Reset: cancel the close-down, tell the session to carry on, then back to idle. */
    fun closeReset(session: String) {
        closeTimers.remove(session)?.cancel()
        setStage(session, null)
        viewModelScope.launch {
            try { api.inject(session, "Don't close down - carry on. The close-down was cancelled from SEQ1 Sessions (reset); keep working as before.") }
            catch (e: ApiException) { if (e.isSessionGone()) kill(session, gone = true) else { _error.value = e.message; ClientReporter.error("close-down reset", e) } }
            catch (e: Exception) { _error.value = e.message; ClientReporter.error("close-down reset", e) }
        }
    }
    private fun setStage(s: String, stage: CloseStage?) {
        // A new map each time, so the StateFlow sees a changed value and emits.
        _closeStage.value = if (stage == null) _closeStage.value - s else _closeStage.value + (s to stage)
        if (stage == null) stageInstance.remove(s)
        else if (s !in stageInstance) stageInstance[s] = state.value?.sessions?.firstOrNull { it.name == s }?.instanceId
    }
    //Drop any lingering close-down stage whose session is gone OR whose instance_id changed since the stage was armed, so a kill + relaunch under the same name doesn't inherit the old stage.
    private fun pruneStaleCloseStages(frame: StateFrame) {
        if (_closeStage.value.isEmpty()) return
        val byName = frame.sessions.associateBy { it.name }
        for (name in _closeStage.value.keys.toList()) {
            val liveInstance = byName[name]?.instanceId
            val armedInstance = stageInstance[name]
            // A stage survives only while its session is in the frame and its instance_id either
            // matches the one recorded when armed or was never recorded. A session with no
            // instance_id in the frame counts as gone, so its stage is dropped too.
            if (liveInstance != null && (armedInstance == null || liveInstance == armedInstance)) continue
            closeTimers.remove(name)?.cancel()
            setStage(name, null)
        }
    }

    /**
     * Delete a tab: refused unless it is already gone or can be killed remotely. Panes and selection
     * move on, the session is hidden optimistically, and the kill runs in the background.
     */
    fun kill(session: String, gone: Boolean = false, orphanShell: Boolean = false) {
        // Any close-down stage is dropped first, so a stale ladder can't outlive the kill.
        setStage(session, null)
        val remote = orphanShell || SessionRules.canKillRemotely(session) ||
            state.value?.sessions?.firstOrNull { it.name == session }?.let(SessionRules::canKillRemotely) == true
        // gone bypasses the remote check because there is nothing left to kill.
        if (!gone && !remote) { _error.value = "$session ends itself after close-down; it can't be force-killed from here"; return }
        val v = visible.value; val i = v.indexOfFirst { it.name == session }
        if (_panes.value.has(session)) { //a pane's death reflows the pane set, not the single selection
            val left = _panes.value.slots.filter { it.session != session }
            // With two or more panes left the grid stays and focus goes to the last remaining
            // slot. The selection moves only if it was the killed session.
            if (left.size >= 2) { setPanes(PaneSelection(left, left.last().session)); if (_selected.value == session) setSelected(left.first().session, writeFocus = false) } //grid → smaller grid
            else { setPanes(PaneSelection()); left.firstOrNull()?.let { setSelected(it.session, writeFocus = false) } } //grid → single view
        } else if (_selected.value == session) { val n = v.getOrNull(i + 1) ?: v.getOrNull(i - 1); select(n?.name, writeFocus = n != null); if (n == null) _overlay.value = false } //move to a neighbour; with none left, close the overlay
        // Hiding happens after the pane and selection moves, which read the visible list while it
        // still holds this session.
        _pendingDeletes.value += session
        // killSession un-hides it after a failed kill at once, else after a while, so a session
        // started again under the same name shows; a network failure un-hides it here.
        viewModelScope.launch { runCatching { killSession(remote, session) }.onFailure { _pendingDeletes.value -= session } }
    }

    fun wakeAll(onDone: (Boolean) -> Unit): Job = viewModelScope.launch {
        // Reports success as true once the inject call returns; failures pass false.
        val ok = runCatching { api.inject("relay", "dispatch wake all") }.isSuccess
        onDone(ok)
    }

    /** Hold on a card's CLOSE cell: force-close, i.e. [kill] the session. */
    fun forceClose(s: SessionEntry) = kill(s.name)
    /** Tap on a card's CLOSE cell: one step of the close-down ladder ([closeTap]). */
    fun recordCloseTap(s: SessionEntry) = closeTap(s.name)
    /** A copied mosh command also goes to the MacBook's clipboard. */
    suspend fun recordMoshCopy(cmd: String) = api.macbookClipboard(cmd)
    /** A rate-limited card's LIMIT cell opens the account manager's terminal, where the limit is dealt with. */
    fun openRateLimit() = openTerminal("account-mgr")

    /** Opens a session to talk gate [id] through: Ok with it, or Err with the line to show. */
    suspend fun talkGateThrough(id: String): SeqResult<GateSessionResult> =
        try {
            val r = api.openGateSession(id)
            refreshGates()
            SeqResult.Ok(r)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            SeqResult.Err(if (e.status == 404) "That gate is no longer open" else "Could not open a session for that gate (${e.status})")
        } catch (_: Exception) {
            SeqResult.Err("Could not reach the server to open that gate's session")
        }

    /** Deletes [r] on this device, and its uploaded copy in the background; true once it is gone here. */
    fun removeRecording(r: LocalRecording): Boolean {
        Recordings.delete(r.id)
        r.r2Key?.let { k -> act { api.deleteVoiceRecording(k) } }
        return Recordings.find(r.id) == null
    }

    /** The plain-text clipboard, as the recordings screen copies a dictation line with it. */
    fun text(): TextClip = TextClip(app)

    /** Copies text to the host's clipboard; [clip]'s label only names the content, the host keeps the text. */
    class TextClip internal constructor(private val app: AppHost) {
        fun clip(text: String, label: String) = app.copyToClipboard(text)
    }

    /**
     * Uploads files dropped on the window and copies the link: one file as it is, several zipped
     * together. A toast says what happened, or why it failed.
     */
    suspend fun uploadAttachments(files: List<PickedFile>) {
        val msg = try {
            app.copyToClipboard(uploadPickedFiles(api, files).url)
            if (files.size == 1) "Image ready — link copied" else "${files.size} files zipped — link copied"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "Upload failed: ${e.message}"
        }
        VoiceActions.showToast(msg)
    }

    fun clearError() { _error.value = null }
    /**
     * Only clears the stuck flag and triggers a fetch; the result is not used here.
     */
    fun retryNow() { _stuck.value = false; viewModelScope.launch { runCatching { api.listSessions() } } }
    /** Run a worker-state mutation on viewModelScope; a failure is surfaced as an error banner. */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try { block() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { _error.value = e.message }
        }
    }
}
