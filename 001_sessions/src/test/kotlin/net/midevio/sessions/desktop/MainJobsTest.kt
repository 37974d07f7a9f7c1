package net.midevio.sessions.desktop

import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import net.midevio.kit.desktop.DesktopPaths
import net.midevio.kit.desktop.MacUpdater
import net.midevio.kit.desktop.MacUpdaterConfig
import net.midevio.kit.desktop.RunningVersion
import net.midevio.sessions.core.b64
import net.midevio.sessions.core.localServer
import okhttp3.OkHttpClient
import okio.Buffer
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** Main's own jobs, run as the program runs: its entry point in a child JVM on the temp home. */
class MainJobsTest {
    /**
     * `--smoke`: Main opens its window (a display is needed: run under `xvfb-run -a`), renders the sign-in
     * screen offscreen and writes its PNG, log and timing files, exiting 0 on PASS. The window takes the
     * size saved in the host's window prefs, as Main reads it at launch.
     */
    @Test
    fun smokeRunWritesItsFilesAtTheSavedWindowSize() {
        DesktopHost().prefs("window").run { putString("w", "1000"); putString("h", "700") }
        val out = File(tmp, "smoke")
        val (code, said) = runMain("--smoke=$out", "--no-hotkey")
        assertEquals(0, code, "Main --smoke (it needs a display: run under xvfb-run -a) said:\n$said")
        val png = File(out, "mac-windowed.png")
        assertTrue(png.length() > 0, said)
        assertNotNull(ImageIO.read(png), "mac-windowed.png does not decode")
        val log = File(out, "log.txt").readText()
        assertTrue(log.trimEnd().endsWith("PASS") && "shot mac-windowed 1000x" in log, log)
        assertTrue(File(out, "timing.txt").readText().startsWith("first_frame_ms_since_jvm_start="))
    }

    /**
     * `--update-self-test` against a feed on this machine (SEQ1_UPDATE_FEED) offering a newer version signed
     * by a test key: Main's updater, whose key is another, refuses it, prints its line and exits 1; the
     * updater built as SessionsMac builds it but holding the test key stages it: READY.
     */
    @Test
    fun updateSelfTestStagesOnlyASignedNewerVersion() {
        System.setProperty("app.version", DesktopBuild.VERSION) // as Main sets it
        val newer = "${DesktopBuild.VERSION.toLong() + 1}"
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        val archive = "the build of $newer".toByteArray()
        val sig = Ed25519Signer().run { init(true, key); update(archive, 0, archive.size); generateSignature() }
        val server = localServer()
        fun item(v: String) = """<item><enclosure url="${server.url("/Sessions-$v.tar.gz")}" """ +
            """sparkle:version="$v" sparkle:edSignature="${b64(sig)}" length="${archive.size}"/></item>"""
        repeat(2) {
            server.enqueue(MockResponse(body = """<?xml version="1.0"?><rss version="2.0" """ +
                """xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle"><channel>""" +
                item(newer) + item(DesktopBuild.VERSION) + "</channel></rss>"))
            server.enqueue(MockResponse.Builder().body(Buffer().write(archive)).build())
        }
        val feed = server.url("/appcast.xml").toString()
        val reports = mutableListOf<RunningVersion>()
        val updater = MacUpdater(
            MacUpdaterConfig(
                appcastUrl = feed,
                appId = "YOUR_APP_ID",
                ed25519PublicKey = b64(key.generatePublicKey().encoded),
                appName = SessionsMac.APP_NAME,
                cdsArchivePath = File(SessionsMac.CDS_DIR, "app.jsa").path,
                isBusy = { false },
                versionReporter = { reports += it },
            ),
        )
        server.use {
            val (code, said) = runMain("--update-self-test", "SEQ1_UPDATE_FEED" to feed)
            assertEquals(1, code, said)
            assertTrue(Regex("SEQ1-UPDATE: FAILED .*signature").containsMatchIn(said), said)
            val good = runBlocking { updater.selfTest(OkHttpClient()) }
            assertTrue(good.startsWith("READY $newer"), good)
        }
        assertEquals(listOf(DesktopBuild.VERSION, newer), reports.single().let { listOf(it.version, it.staged) })
    }

    companion object {
        private val userHome = System.getProperty("user.home")
        private val tmp = Files.createTempDirectory("sessions-home").toFile()

        /**
         * The app home, a fresh temp folder: children get it through SEQ1_SESSIONS_HOME; this JVM, which cannot
         * set an env var, through DesktopPaths' fallback under user.home.
         */
        val home: File = run {
            System.setProperty("user.home", tmp.path)
            DesktopPaths.configure(SessionsMac.APP_NAME, SessionsMac.HOME_ENV)
            DesktopPaths.home.also { check(it.startsWith(tmp)) { "app home $it is outside $tmp: is SEQ1_SESSIONS_HOME or XDG_DATA_HOME set?" } }
        }

        /** Runs Main with [args] (and env pairs) on [home], at most 90 s; its exit code and the tail of its output. */
        fun runMain(vararg args: Any): Pair<Int, String> {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val said = File.createTempFile("main", ".out", tmp)
            val p = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "-Dskiko.renderApi=SOFTWARE",
                "net.midevio.sessions.desktop.MainKt") + args.filterIsInstance<String>())
                .redirectErrorStream(true).redirectOutput(said)
                .apply { environment()[SessionsMac.HOME_ENV] = home.path }
                .apply { args.filterIsInstance<Pair<String, String>>().forEach { environment() += it } }
                .start()
            val ended = p.waitFor(90, TimeUnit.SECONDS)
            if (!ended) p.destroyForcibly().waitFor()
            return p.exitValue() to (if (ended) "" else "TIMED OUT after 90 s\n") + said.readText().takeLast(4000)
        }

        @JvmStatic
        @AfterAll
        fun dropHome() {
            System.setProperty("user.home", userHome)
            tmp.deleteRecursively()
        }
    }
}
