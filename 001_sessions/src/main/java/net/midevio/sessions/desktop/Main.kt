/*
 * Starts the desktop app and routes its keyboard and menu input. main parses command-line options
 * and may run an update self-test and exit. Otherwise it boots the DesktopHost, then sets up the
 * hotkey, dock menu, Touch ID lock, updater and quit guard, and finally opens one Compose window
 * whose content switches between the signed-out, lock and root screens. Window key events go
 * through routeKey, which uses keysDown to mark repeats, builds a KeyInput and hands it to
 * Shortcuts. Once and HeldToggle guard the chords that must fire once per keystroke. The menu
 * bar's zoom items use the same Once keys as routeKey's zoom chords.
 */
package net.midevio.sessions.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.awt.Color
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.Taskbar
import java.io.File
import java.lang.management.ManagementFactory

import javax.swing.SwingUtilities

import kotlin.system.exitProcess

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient

import net.midevio.kit.desktop.CdsArchive
import net.midevio.kit.desktop.DesktopPaths
import net.midevio.kit.desktop.MacHotKey
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.LockScreen
import net.midevio.kit.ui.Seq1Theme
import net.midevio.sessions.app.DrLinks
import net.midevio.sessions.app.GateLinks
import net.midevio.sessions.app.KeyInput
import net.midevio.sessions.app.KeyboardPresence
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.ui.AdaptiveScale
import net.midevio.sessions.app.ui.BootSplashHost
import net.midevio.sessions.app.ui.DesktopBack
import net.midevio.sessions.app.ui.HeaderMenu
import net.midevio.sessions.app.ui.RootScreen
import net.midevio.sessions.app.ui.SignedOutScreen
import net.midevio.sessions.app.ui.TextFocus
import net.midevio.sessions.app.ui.UiZoom
import net.midevio.sessions.app.voice.LaunchController

/**
 * The setup steps run in order before application { } starts, so the host is booted before the
 * hotkey, lock and updater are set up.
 */
fun main(args: Array<String>) {
    DesktopPaths.configure("SEQ1 Sessions", "SEQ1_SESSIONS_HOME")
    // The updater reads the running version from app.version; a -Dapp.version given on the command line wins.
    if (System.getProperty("app.version") == null) System.setProperty("app.version", DesktopBuild.VERSION)
    // JVM start time in epoch milliseconds; after the first frame it is subtracted from the
    // current time to give the boot time logged as SEQ1-BOOT.
    val jvmStart = ManagementFactory.getRuntimeMXBean().startTime
    // Arguments of the form --key=value; a key without a value maps to an empty string.
    val opt = args.mapNotNull { it.removePrefix("--").split("=", limit = 2).takeIf { p -> p.isNotEmpty() }?.let { p -> p[0] to p.getOrElse(1) { "" } } }.toMap()
    // Self-test mode runs headless and prints the updater's result. With --apply and a result
    // starting with READY it applies the staged update. It exits with 0 only for a READY result,
    // so none of the rest of main runs.
    if ("update-self-test" in opt) {
        System.setProperty("java.awt.headless", "true")
        val s = runBlocking { SessionsMac.updater.selfTest(OkHttpClient()) }
        println("SEQ1-UPDATE: $s")
        if ("apply" in opt && s.startsWith("READY")) SessionsMac.updater.applyStagedForTest()
        exitProcess(if (s.startsWith("READY")) 0 else 1)
    }
    if (DesktopPaths.isMac) {
        // Prepares the CDS archive directory on macOS only, before the host boots.
        CdsArchive.prepare(SessionsMac.CDS_DIR, buildNumber = "971791")
    }
    val host = DesktopHost()
    // Marks a keyboard as present; on macOS the primary modifier label becomes ⌘, which matches
    // routeKey treating ⌘ as the primary modifier there.
    KeyboardPresence.present.value = true
    if (DesktopPaths.isMac) KeyboardPresence.primaryLabel = "⌘"
    // For example, --smoke=out gives "out"; --e2e-smoke is used only when --smoke is absent.
    val smokeDir = opt["smoke"] ?: opt["e2e-smoke"]
    // An e2e run leaves the global hotkey and the self-updater off.
    val e2eRun = smokeDir != null
    // The crash trap goes to the --e2e-suite path if given, else the smoke directory, and is
    // installed before host.boot(); smokeDir is non-null whenever e2eRun is true.
    if (e2eRun) E2eDriver.installCrashTrap(File(opt["e2e-suite"] ?: smokeDir!!))
    host.boot()
    if (!e2eRun && "no-hotkey" !in opt) {
        // Hold-to-talk: the global hotkey's press starts a voice launch and its release ends it.
        val hot = MacHotKey.register(onPress = { LaunchController.press() }, onRelease = { LaunchController.release(stopIfHoldStartedRecording = true) })
        // Logs whatever MacHotKey.register returned under SEQ1-HOTKEY.
        host.log("SEQ1-HOTKEY", hot)
    }
    installDockMenu()
    // The signed-in flag is read once here, after boot; the lock is disabled for e2e runs.
    TouchIdLock.init(signedIn = host.auth.value is AuthState.SignedIn, disabled = e2eRun)
    if (e2eRun) Unit else
        SessionsMac.updater.start(host.appScope, host.http) {
            exitProcess(0)
        }
    installAppMenuHandlers()
    // Installed with the host before the window exists; the quit handler itself is bound below,
    // once the application scope provides exitApplication.
    QuitGuard.install(host)
    application {
        // remember makes the quit handler install only once, not on every recomposition.
        remember { QuitGuard.installQuitHandler(this@application::exitApplication) }
        // The job list is collected here so that the update banner can show whether any job is
        // still running.
        val jobs = remember { DurableJobs.of(host) }
        val jobsList by jobs.jobs.collectAsState()
        val winPrefs = host.prefs("window")
        // AWT's maximum window bounds: the usable screen area, without system bars; it drives the
        // full-screen size and the default window size.
        val full = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        // Window size from --size=WxH, else the saved width and height.
        val saved = opt["size"]?.split("x")?.takeIf { it.size == 2 }?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 }
            ?: listOfNotNull(winPrefs.getString("w")?.toIntOrNull(), winPrefs.getString("h")?.toIntOrNull()).takeIf { it.size == 2 }
        // --fullscreen wins. Then --windowed, --size or an e2e run force Floating. Next comes the
        // saved placement. With nothing saved, a usable width of at least 1280 starts Fullscreen:
        // 1440 gives Fullscreen, 1024 gives Floating.
        val placement = when {
            "fullscreen" in opt -> WindowPlacement.Fullscreen
            "windowed" in opt || "size" in opt || e2eRun -> WindowPlacement.Floating
            else -> winPrefs.getString("placement")?.let {
                // valueOf throws for an unknown name, so a bad saved value falls back to Floating.
                runCatching { WindowPlacement.valueOf(it) }.getOrDefault(WindowPlacement.Floating)
            } ?: if (full.width >= 1280) WindowPlacement.Fullscreen else WindowPlacement.Floating
        }
        // With --size or no saved x, the platform picks the position; otherwise the saved x and y
        // are read as integer dp.
        val pos = if ("size" in opt || winPrefs.getString("x") == null) WindowPosition.PlatformDefault
            else WindowPosition(winPrefs.getString("x")!!.toInt().dp, winPrefs.getString("y")!!.toInt().dp)

        // A window that starts in full screen is sized and placed to cover the usable screen area.
        val bornFull = placement == WindowPlacement.Fullscreen
        // --size=1000x700 gives [1000, 700]; --size=1000x leaves one number, so the saved prefs
        // are used instead. With nothing saved on a 1920x1050 area the size is 1440x900; on
        // 1280x800 it is 1280x800.
        val state = rememberWindowState(
            placement = placement,
            position = if (bornFull) WindowPosition(full.x.dp, full.y.dp) else pos,
            size = if (bornFull) DpSize(full.width.dp, full.height.dp) else DpSize(
                (saved?.get(0) ?: minOf(1440, full.width)).dp,
                (saved?.get(1) ?: minOf(900, full.height)).dp,
            ),
        )
        // Closing goes through QuitGuard rather than exiting directly; routeKey previews every key
        // event before the focused component sees it.
        Window(
            onCloseRequest = { QuitGuard.request(this@application::exitApplication) },
            state = state,
            title = "SEQ1 Sessions",
            icon = painterResource("icon.png"),
            onPreviewKeyEvent = ::routeKey,
        ) {
            // Set on each composition of the window content.
            window.background = Color(0x1A, 0x10, 0x15)
            LaunchedEffect(Unit) {
                // With AWT focus traversal keys off, Tab and Shift+Tab arrive as key events
                // instead of moving AWT focus.
                window.focusTraversalKeysEnabled = false
            }
            // Saves the window's placement, size and position for the next launch, and hands the
            // size to the host's client reports.
            LaunchedEffect(state) { PlacementAutoSaver(state, host, e2eRun, winPrefs)() }
            // After the first frame: report the boot time and hand an e2e run to its driver.
            LaunchedEffect(Unit) {
                // Suspends until the next frame, so the logged boot time includes producing the
                // first frame.
                withFrameNanos { }
                host.log("SEQ1-BOOT", "${System.currentTimeMillis() - jvmStart}ms")
                // The driver receives both the JVM start and the first-frame time, plus
                // exitApplication to end the run.
                if (e2eRun) E2eDriver.run(host, this@Window, state, opt, jvmStart, System.currentTimeMillis(), this@application::exitApplication)
            }
            AppMenus(state)
            Seq1Theme {
                // The boot splash is skipped in e2e runs.
                BootSplashHost(enabled = !e2eRun) {
                    AdaptiveScale {
                        val auth by host.auth.collectAsStateWithLifecycle()
                        val lock by TouchIdLock.state.collectAsStateWithLifecycle()
                        val focused = LocalWindowInfo.current.isWindowFocused
                        val lockScope = rememberCoroutineScope()
                        // Re-runs whenever lock state or window focus changes. A locked, focused
                        // window prompts on its own; a signed-in window that is unlocked and loses
                        // focus locks at once. Auth is not a key, so a sign-in alone does not
                        // re-run it.
                        LaunchedEffect(lock.locked, focused) {
                            when {
                                lock.locked && focused -> TouchIdLock.autoPrompt()
                                !lock.locked && !focused && auth is AuthState.SignedIn -> TouchIdLock.lockNow()
                            }
                        }
                        when (auth) {
                            AuthState.SignedOut -> SignedOutScreen(host)
                            is AuthState.SignedIn -> if (lock.locked)
                                // The unlock action launches the prompt in this composition's
                                // scope, which is cancelled if the lock screen leaves composition.
                                LockScreen(host.productName, lock.status, secure = true) { lockScope.launch { TouchIdLock.prompt() } }
                            else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                                RootScreen(host)
                                Column(Modifier.align(Alignment.BottomStart)) {
                                    MacChrome.LoginOffer()
                                    // Any running job is passed to the banner as working.
                                    val anyRunning = jobsList.any { it.running }
                                    MacChrome.UpdateBanner(onRestart = { SessionsMac.updater.restartNow(this@application::exitApplication) }, working = anyRunning)
                                }
                            }
                        }
                        // Composed whatever the auth and lock state, so a quit prompt can show
                        // over any screen.
                        QuitGuard.Prompt(this@application::exitApplication)
                    }
                }
            }
        }
    }
}

// The window's menu bar.
@Composable
private fun FrameWindowScope.AppMenus(state: WindowState) {
    // The View menu's full-screen item toggles Fullscreen and Floating, and its label follows the
    // current placement.
    MenuBar {
        mainMenu()
        Menu("View") {
            Item(if (state.placement == WindowPlacement.Fullscreen) "Exit Full Screen" else "Enter Full Screen",
                shortcut = KeyShortcut(Key.F, ctrl = true, meta = true)) {
                state.placement = if (state.placement == WindowPlacement.Fullscreen) WindowPlacement.Floating else WindowPlacement.Fullscreen
            }
            Separator()
            // Uses the same Once key as routeKey's zoom-in chord, so the menu accelerator and the
            // key route share one guard for a keystroke.
            Item("Zoom In", shortcut = KeyShortcut(Key.Equals, meta = true)) { Once.run("zoomIn") { UiZoom.zoomIn() } }
            Item("Zoom Out", shortcut = KeyShortcut(Key.Minus, meta = true)) { Once.run("zoomOut") { UiZoom.zoomOut() } }
            Item("Actual Size", shortcut = KeyShortcut(Key.Zero, meta = true)) { Once.run("zoomReset") { UiZoom.reset() } }
        }
        Menu("Window") {
            Item("Minimise", shortcut = KeyShortcut(Key.M, meta = true)) { state.isMinimized = true }
            // Toggles between Maximized and Floating; any other placement, such as Fullscreen,
            // becomes Maximized.
            Item("Zoom") {
                state.placement = if (state.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
            }
        }
    }
}

// The macOS dock menu; each item forwards its action to Shortcuts on the Swing thread.
private fun installDockMenu() {
    fun item(label: String, action: String): MenuItem =
        MenuItem(label).apply {
            // The shortcut is posted to run later on the event dispatch thread rather than inside
            // the listener.
            addActionListener { SwingUtilities.invokeLater { Shortcuts.fromAction(action) } }
        }

    // Off macOS, or without taskbar or dock menu support, no menu is installed.
    if (!DesktopPaths.isMac || !Taskbar.isTaskbarSupported()) return
    val taskbar = Taskbar.getTaskbar()
    if (!taskbar.isSupported(Taskbar.Feature.MENU)) return
    val menu = PopupMenu().apply {
        add(item("Resume Session", "resume-session"))
        add(item("New Session", "new-session"))
        add(item("Voice Launch", "voice-launch"))
        add(item("Record", "record-armed"))
    }
    // A failure to set the menu is ignored.
    runCatching { taskbar.setMenu(menu) }
}

// Keys held since their KeyDown; a KeyDown for a key already in the set is a repeat.
private val keysDown = HashSet<androidx.compose.ui.input.key.Key>()

// Maps a window key event to the app's key input and dispatches it; returns whether it was consumed.
internal fun routeKey(ev: KeyEvent): Boolean {
    val down = ev.type == KeyEventType.KeyDown
    // Only KeyDown and KeyUp are handled; other event types pass through unconsumed, except the
    // character a chord also types (Ctrl+= types "=" on Linux), which must not reach a text field.
    if (!down && ev.type != KeyEventType.KeyUp) {
        // Typed characters are consumed only when Ctrl is held, or ⌘ on macOS, without Alt: Ctrl+=
        // typed gives true, Ctrl+Alt+= gives false.
        return !ev.isAltPressed && (ev.isCtrlPressed || DesktopPaths.isMac && ev.isMetaPressed)
    }
    // Releasing ⌘ or Ctrl notifies Shortcuts before any other handling of the KeyUp.
    if (!down && (ev.key == Key.MetaLeft || ev.key == Key.MetaRight || ev.key == Key.CtrlLeft || ev.key == Key.CtrlRight)) {
        Shortcuts.modifierReleased()
    }
    val repeat = when {
        // The first KeyDown of D adds it, giving 0; an auto-repeat KeyDown finds it present,
        // giving 1; KeyUp removes it. Repeat is a flag, never a count.
        down -> 0.takeIf { keysDown.add(ev.key) } ?: 1
        else -> { keysDown.remove(ev.key); 0 }
    }
    // The primary modifier is ⌘ (or Ctrl) on macOS and Ctrl elsewhere.
    val ctrl = if (DesktopPaths.isMac) ev.isMetaPressed || ev.isCtrlPressed else ev.isCtrlPressed
    // On macOS meta is set only for ⌘ and Ctrl together: ⌘+Ctrl+F gives ctrl and meta, while ⌘
    // alone gives ctrl only.
    val meta = if (DesktopPaths.isMac) ev.isMetaPressed && ev.isCtrlPressed else ev.isMetaPressed
    // While the header menu is open, unmodified keys are left to it.
    if (HeaderMenu.open.value && !ctrl && !meta && !ev.isAltPressed) return false
    // Unlisted keys become OTHER, so Shortcuts cannot tell them apart; only the Ctrl+[ back check
    // below looks at the raw key.
    val key = when (ev.key) {
        Key.L -> net.midevio.sessions.app.Key.L
        Key.D -> net.midevio.sessions.app.Key.D
        Key.X -> net.midevio.sessions.app.Key.X
        Key.K -> net.midevio.sessions.app.Key.K
        Key.Enter, Key.NumPadEnter -> net.midevio.sessions.app.Key.ENTER
        Key.Equals -> net.midevio.sessions.app.Key.EQUALS
        Key.Plus, Key.NumPadAdd -> net.midevio.sessions.app.Key.PLUS
        Key.Minus, Key.NumPadSubtract -> net.midevio.sessions.app.Key.MINUS
        Key.Zero, Key.NumPad0 -> net.midevio.sessions.app.Key.ZERO
        Key.One, Key.NumPad1 -> net.midevio.sessions.app.Key.ONE
        Key.Two, Key.NumPad2 -> net.midevio.sessions.app.Key.TWO
        Key.Three, Key.NumPad3 -> net.midevio.sessions.app.Key.THREE
        Key.Escape -> net.midevio.sessions.app.Key.ESCAPE
        Key.DirectionUp -> net.midevio.sessions.app.Key.UP
        Key.DirectionDown -> net.midevio.sessions.app.Key.DOWN
        Key.DirectionLeft -> net.midevio.sessions.app.Key.LEFT
        Key.DirectionRight -> net.midevio.sessions.app.Key.RIGHT
        else -> net.midevio.sessions.app.Key.OTHER
    }
    val input = KeyInput(key, down, repeat, ctrl, ev.isAltPressed, meta, ev.isShiftPressed)
    // Chords that fire at most once per keystroke.
    val once = when {
        // Only a fresh KeyDown can start a chord.
        !down || repeat > 0 -> null
        // Dictate needs the primary modifier; the zoom chords also accept meta.
        ctrl && key == net.midevio.sessions.app.Key.D -> "dictate"
        (ctrl || meta) && (key == net.midevio.sessions.app.Key.EQUALS || key == net.midevio.sessions.app.Key.PLUS) -> "zoomIn"
        (ctrl || meta) && key == net.midevio.sessions.app.Key.MINUS -> "zoomOut"
        (ctrl || meta) && key == net.midevio.sessions.app.Key.ZERO -> "zoomReset"
        else -> null
    }
    var fired = false
    // Every KeyUp of D releases the dictate toggle, modifiers or not.
    if (!down && ev.key == Key.D) HeldToggle.release("dictate")
    if (once != null) {
        // Dictate goes through HeldToggle and the zoom chords through Once, each keyed by the
        // chord name; if the guard skips the block, fired stays false.
        if (once == "dictate") HeldToggle.fire(once) { fired = Shortcuts.fromKey(input, TextFocus.inTextField) }
        else Once.run(once) { fired = Shortcuts.fromKey(input, TextFocus.inTextField) }
        // These chords are always reported as handled.
        if (!fired) fired = true
        return fired
    }
    // Everything else goes to Shortcuts, including KeyUp and repeats, along with whether a text
    // field has focus.
    if (Shortcuts.fromKey(input, TextFocus.inTextField)) return true
    // Back is tried only when Shortcuts did not consume the key: a fresh Escape, or the primary
    // modifier with [.
    if (down && repeat == 0 && (key == net.midevio.sessions.app.Key.ESCAPE || ctrl && ev.key == Key.LeftBracket)) {
        var backed = false
        Once.run("back") { backed = DesktopBack.back() }
        // An Escape that DesktopBack does not handle passes on to the focused component.
        return backed
    }
    return false
}

// App-menu handlers: Preferences and About open the header menu; opened URIs become shortcuts.
private fun installAppMenuHandlers() {
    // Without Desktop support, no app-menu handler is set.
    if (!Desktop.isDesktopSupported()) return
    val d = Desktop.getDesktop()
    // Each handler sits in its own runCatching, so one failing does not stop the others.
    runCatching { if (d.isSupported(Desktop.Action.APP_PREFERENCES)) d.setPreferencesHandler { HeaderMenu.show() } }
    runCatching { if (d.isSupported(Desktop.Action.APP_ABOUT)) d.setAboutHandler { HeaderMenu.show() } }
    runCatching {
        if (d.isSupported(Desktop.Action.APP_OPEN_URI)) d.setOpenURIHandler { e ->
            val s = GateLinks.parse(e.uri.toString()) ?: DrLinks.parse(e.uri.toString())
            // The parsed shortcut is emitted later on the event dispatch thread.
            if (s != null) SwingUtilities.invokeLater { Shortcuts.emit(s) }
        }
    }
}
