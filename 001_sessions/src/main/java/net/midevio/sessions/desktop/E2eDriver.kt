/*
 * Runs inside the desktop app after its first frame and picks one of three modes from the option
 * map: a scripted flow file, a fixed suite, or a smoke render. installCrashTrap must be called
 * before run, because it sets the output directory that every log, capture and timing write uses.
 * It also chains an uncaught-exception handler. Exceptions, flow reports and the suite's own
 * checks all go into one shared crashes buffer, and run turns a non-empty buffer into exit code 1.
 * Each run path ends in finish, which deletes recordings the suite added, calls the host's exit
 * callback and ends the process.
 */
package net.midevio.sessions.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Robot
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import net.midevio.kit.desktop.E2eFlow
import net.midevio.kit.ui.E2eReadOnly
import net.midevio.kit.ui.Seq1Theme
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.ui.DesktopBack
import net.midevio.sessions.app.ui.UiZoom
import net.midevio.sessions.app.voice.Grain
import net.midevio.sessions.app.voice.LaunchController
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.Recordings

/**
 * Drives a desktop run for end-to-end checks: a flow file, the suite or a smoke
 * render. Uncaught exceptions are collected by a crash trap and fail the run.
 */
object E2eDriver {
    /**
     * Output directory for logs, screenshots and timing, set by installCrashTrap; reading it
     * earlier throws because the lateinit property is still uninitialized.
     */
    private lateinit var dir: File
    /**
     * Failure text from the exception handler, flow reports and suite checks; every access locks
     * on the builder itself, since the handler can run on any thread.
     */
    private val crashes = StringBuilder()

    // Set once the suite has run, so finish() deletes the recordings it made.
    @Volatile
    private var suiteRan = false

    // The recordings held before the suite ran; finish() keeps them.
    @Volatile
    private var kept: Set<String> = emptySet()

    /**
     * Records each uncaught exception both in memory and in crashes.txt, then passes it on to the
     * handler that was installed before, so earlier handling still runs.
     */
    fun installCrashTrap(out: File) {
        dir = out
        out.mkdirs()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            synchronized(crashes) { crashes.appendLine("[${t.name}] ${e.stackTraceToString()}") }
            File(dir, "crashes.txt").appendText("[${t.name}] ${e.stackTraceToString()}\n")
            previous?.uncaughtException(t, e)
        }
    }

    private fun log(msg: String) {
        println("SEQ1-E2E $msg")
        File(dir, "log.txt").appendText(msg + "\n")
    }

    /**
     * jvmStart and firstFrame are millisecond timestamps, and their difference is the startup time
     * written to timing.txt. Every path through this method reaches finish, which ends the
     * process.
     */
    suspend fun run(
        host: DesktopHost,
        scope: FrameWindowScope,
        state: WindowState,
        opt: Map<String, String>,
        jvmStart: Long,
        firstFrame: Long,
        exit: () -> Unit,
    ) {
        File(dir, "timing.txt").writeText("first_frame_ms_since_jvm_start=${firstFrame - jvmStart}\n")
        log("first frame ${firstFrame - jvmStart} ms; read-only=${E2eReadOnly.enabled}; signed-in=${host.auth.value is net.midevio.kit.ui.AuthState.SignedIn}")

        // The suite creates a recording, so it refuses to drive a signed-in app
        // outside read-only mode.
        if (opt.containsKey("e2e-suite") && host.auth.value is net.midevio.kit.ui.AuthState.SignedIn && !E2eReadOnly.enabled) {
            log("FAIL signed in without read-only mode: refusing to drive the app")
            // finish exits the process here, so the mode dispatch below is never reached.
            finish(exit, 1)
        }

        try {
            val flowPath = opt["e2e-flow"]
            // An e2e-flow path wins over e2e-suite when both are given; with neither option, the
            // smoke render runs.
            when {
                flowPath != null -> flow(scope, state, File(flowPath))
                opt.containsKey("e2e-suite") -> suite(host, scope, state)
                else -> smoke(host, scope, state, opt)
            }
        } catch (e: Throwable) {
            // A thrown driver error is logged and ends the run with code 1 at once, without
            // consulting the crash buffer.
            log("FAIL driver: ${e.stackTraceToString()}")
            finish(exit, 1)
        }
        // Exceptions on other threads and checks made by the driver itself all land in crashes, so
        // any entry fails the run even when the driver finished normally.
        val bad = synchronized(crashes) { crashes.isNotEmpty() }
        log(if (bad) "FAIL uncaught exceptions (crashes.txt)" else "PASS")
        finish(exit, if (bad) 1 else 0)
    }

    // Deletes the suite's recordings (a failed delete is ignored), then exits the
    // process with the given code.
    private fun finish(
        exit: () -> Unit,
        code: Int,
    ) {
        // Deletes only the recordings the suite created.
        if (suiteRan) {
            // Recordings listed before the suite started are in kept, so with ids a and b kept and
            // a, b and c now listed, only c is deleted.
            for (rec in Recordings.items.value.filter { it.id !in kept }) {
                runCatching { Recordings.delete(rec.id) }
            }
        }
        exit()
        // exit runs first so the host's own shutdown happens before the process ends with the
        // given code.
        exitProcess(code)
    }

    /**
     * Bounds of the default screen, read fresh on each access; used for screenshot tags and as the
     * upper limit of window sizes in the suite.
     */
    private val screen: Rectangle
        get() =
            GraphicsEnvironment
                .getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration.bounds

    private fun capture(
        scope: FrameWindowScope,
        name: String,
    ) {
        val b = scope.window.bounds
        // Captures the screen area under the window's bounds, so anything overlapping the window
        // there appears in the shot too.
        val img = Robot().createScreenCapture(Rectangle(b.x, b.y, b.width, b.height))
        File(dir, "$name.png").let { ImageIO.write(img, "png", it) }
        log("shot $name ${b.width}x${b.height}")
    }

    /**
     * Waits a fixed time for the UI to react; no condition is polled.
     */
    private suspend fun settle(ms: Long = 2000) = delay(ms)

    private suspend fun flow(
        scope: FrameWindowScope,
        state: WindowState,
        file: File,
    ) {
        // The window is moved to the origin both through Compose state and directly on the AWT
        // window, then given four seconds before the flow starts.
        state.position = WindowPosition(0.dp, 0.dp)
        scope.window.setLocation(0, 0)
        settle(4000)
        // E2eFlow gets the logger, a failure sink that writes into crashes, a screenshot hook and
        // the two handlers below for steps and keys.
        E2eFlow(
            scope,
            state,
            dir,
            ::log,
            { msg -> synchronized(crashes) { crashes.appendLine("flow: $msg") } },
            { capture(scope, it) },
            ::flowStep,
            ::flowKey,
        ).run(file)
    }

    // Flow steps handled here: zoom and a menu shortcut by action name; null means
    // the step is not handled, false that it failed.
    private suspend fun flowStep(a: List<String>): Boolean? {
        // An empty step list makes first() throw NoSuchElementException.
        when (a.first()) {
            "zoom" -> {
                // Any second word other than in or out, including a missing one, resets the zoom.
                when (a.getOrNull(1)) {
                    "in" -> UiZoom.zoomIn()
                    "out" -> UiZoom.zoomOut()
                    else -> UiZoom.reset()
                }
                delay(800)
            }
            "shortcut" -> {
                // An action name that maps to no shortcut fails the step.
                if (!Shortcuts.fromAction(a.getOrNull(1))) return false
                delay(1500)
            }
            else -> return null
        }
        return true
    }

    // Maps flow key names to app navigation; false means the key is not handled.
    private fun flowKey(name: String): Boolean {
        // Volume keys map to the same moves as the arrow keys.
        when (name) {
            "UP", "VOLUME_UP" -> Shortcuts.emit(net.midevio.sessions.app.Shortcut.Up)
            "DOWN", "VOLUME_DOWN" -> Shortcuts.emit(net.midevio.sessions.app.Shortcut.Down)
            "BACK" -> DesktopBack.back()
            else -> return false
        }
        return true
    }

    private suspend fun suite(
        host: DesktopHost,
        scope: FrameWindowScope,
        state: WindowState,
    ) {
        // kept is filled before suiteRan is set, so a finish during the suite never treats
        // recordings that already existed as new.
        kept = Recordings.items.value.map { it.id }.toSet()
        suiteRan = true
        val s = screen
        // Screenshots are named by screen size; for example, a 2560x1440 screen gives
        // 2560x1440-windowed.png.
        val tag = "${s.width}x${s.height}"
        settle(6000)

        // Windowed at the native screen size.
        state.placement = WindowPlacement.Floating
        state.position = WindowPosition(0.dp, 0.dp)
        state.size = DpSize(s.width.dp, s.height.dp)
        settle(3000)
        capture(scope, "$tag-windowed")

        // Keyboard navigation: two arrow presses down.
        Shortcuts.emit(net.midevio.sessions.app.Shortcut.Down)
        settle(1500)
        Shortcuts.emit(net.midevio.sessions.app.Shortcut.Down)
        settle(2500)
        capture(scope, "$tag-windowed-next")
        Shortcuts.emit(net.midevio.sessions.app.Shortcut.Up)
        settle(500)

        // Fullscreen.
        state.placement = WindowPlacement.Fullscreen
        settle(3000)
        capture(scope, "$tag-fullscreen")

        // Arm recording through its shortcut; a single tap of the launch key must
        // then stop it.
        Shortcuts.fromAction("record-armed")
        settle(3000)
        LaunchController.press()
        settle(150)
        LaunchController.release()
        settle(300)
        // A non-null active value means a recording is still running after the tap.
        if (Recorder.active.value != null) {
            synchronized(crashes) { crashes.appendLine("record shortcut: the first tap did not stop the recording") }
        }
        settle(3000)
        capture(scope, "$tag-fullscreen-recordings")
        // Recordings whose ids are not in kept are the ones created during the suite.
        val made = Recordings.items.value.filter { it.id !in kept }
        log("recordings saved: ${made.size}")
        if (made.isEmpty()) synchronized(crashes) { crashes.appendLine("recording was not saved") }

        // Scrub the fresh recording and check that the rendered grain is not silent.
        made.firstOrNull()?.let { rec ->
            val pcm = host.decodePcm(Recordings.audioFile(rec))
            // Renders a grain at the midpoint of the decoded audio; a file that fails to decode
            // gives a null pcm.
            val grain = pcm?.let { Grain.render(it, true, it.durationSecs / 2, 1.0, 48000) }
            // The peak is the largest absolute sample; an empty grain or a missing pcm both yield
            // 0f, which fails the 0.001 threshold below.
            val peak = grain?.maxOfOrNull { kotlin.math.abs(it) } ?: 0f
            log("scrub: pcm ${pcm?.let { "%.2f s".format(it.durationSecs) }}, grain peak ${"%.3f".format(peak)}")
            if (peak < 0.001f) synchronized(crashes) { crashes.appendLine("scrub grain silent or undecodable") }
        }

        // Go back, then zoom in twice.
        DesktopBack.back()
        settle(1000)
        UiZoom.zoomIn()
        UiZoom.zoomIn()
        settle(1500)
        capture(scope, "$tag-fullscreen-zoom120")
        UiZoom.reset()
        settle(500)

        // Resize storm in a floating window, then fullscreen toggles.
        state.placement = WindowPlacement.Floating
        settle(1500)
        // A fixed seed makes the 60 sizes the same on every run. The upper bound of nextInt is
        // exclusive, so the +1 lets widths range from 720 up to the full s.width. A screen
        // narrower than 720 or shorter than 480 makes nextInt throw.
        val rnd = Random(7)
        repeat(60) {
            val w = rnd.nextInt(720, s.width + 1)
            val h = rnd.nextInt(480, s.height + 1)
            state.size = DpSize(w.dp, h.dp)
            delay(70)
        }
        repeat(4) {
            state.placement = WindowPlacement.Fullscreen
            delay(350)
            state.placement = WindowPlacement.Floating
            delay(350)
        }
        state.size = DpSize(720.dp, 480.dp) // minimum size
        settle(2000)
        capture(scope, "$tag-min-720x480")

        // Back to the full screen size.
        state.size = DpSize(s.width.dp, s.height.dp)
        settle(2000)
        capture(scope, "$tag-after-storm")

        log("window ${host.windowDescription()}")
    }

    private suspend fun smoke(
        host: DesktopHost,
        scope: FrameWindowScope,
        state: WindowState,
        opt: Map<String, String>,
    ) {
        settle(5000)
        // Smoke mode draws the screen offscreen instead of capturing the real window; the shots
        // are always named mac-windowed and mac-fullscreen.
        selfRender(host, scope, "mac-windowed")
        if (opt.containsKey("smoke-fullscreen")) {
            state.placement = WindowPlacement.Fullscreen
            settle(4000)
            val b = scope.window.bounds
            // Logs the fullscreen window size next to the screen size so any mismatch shows in the
            // log.
            log("fullscreen window ${b.width}x${b.height} (screen ${screen.width}x${screen.height})")
            selfRender(host, scope, "mac-fullscreen")
            state.placement = WindowPlacement.Floating
            settle(2000)
        }
    }

    /**
     * Renders the app's screen offscreen into a PNG, with its own lifecycle and
     * view-model owners.
     */
    private suspend fun selfRender(
        host: DesktopHost,
        scope: FrameWindowScope,
        name: String,
    ) {
        val w = scope.window.contentPane.width
        val h = scope.window.contentPane.height
        // density is the x scale of the window's default transform, so with a scale of 2.0, a
        // 1200x800 content pane renders at 2400x1600 pixels.
        val density = scope.window.graphicsConfiguration.defaultTransform.scaleX.toFloat()
        // Supplies the lifecycle and view-model locals that Screen looks up. createUnsafe skips
        // main-thread checks, and the state is set straight to RESUMED so lifecycle-aware
        // collection is active.
        val owner =
            object : ViewModelStoreOwner, LifecycleOwner {
                override val viewModelStore = ViewModelStore()
                override val lifecycle =
                    LifecycleRegistry.createUnsafe(this).apply {
                        currentState = Lifecycle.State.RESUMED
                    }
            }
        val scene =
            androidx.compose.ui.ImageComposeScene(
                (w * density).toInt(),
                (h * density).toInt(),
                density = androidx.compose.ui.unit.Density(density),
            ) {
                androidx.compose.runtime.CompositionLocalProvider(
                    LocalViewModelStoreOwner provides owner,
                    LocalLifecycleOwner provides owner,
                ) { Screen(host) }
            }
        try {
            // The first render at time zero starts the composition. After 2.5 s of real time, a
            // second render at a 3 s frame time, given in nanoseconds, lets effects and animations
            // advance before the image is taken.
            scene.render(0)
            delay(2500)
            val img = scene.render(3_000_000_000L)
            val file = File(dir, "$name.png")
            // encodeToData returns null if encoding fails, and the !! then throws, which run
            // reports as a driver failure.
            file.writeBytes(img.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)!!.bytes)
            log("shot $name ${w}x$h @${density}x (self-render)")
        } finally {
            // Closing the scene and clearing the store release the offscreen composition and its
            // view models even when rendering throws.
            scene.close()
            owner.viewModelStore.clear()
        }
    }

    @Composable
    private fun Screen(host: DesktopHost) {
        Seq1Theme {
            net.midevio.sessions.app.ui.AdaptiveScale {
                val auth by host.auth.collectAsStateWithLifecycle()
                // Shows the root screen or the signed-out screen according to the current auth
                // state, and recomposes when that state changes.
                if (auth is net.midevio.kit.ui.AuthState.SignedIn) {
                    net.midevio.sessions.app.ui
                        .RootScreen(host)
                } else {
                    net.midevio.sessions.app.ui
                        .SignedOutScreen(host)
                }
            }
        }
    }
}
