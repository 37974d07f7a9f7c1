// Stand-in for the kit's MacUpdater (net.midevio.kit.desktop), written from its callers: desktop/SessionsMac.kt
// (`MacUpdater(MacUpdaterConfig(…))`), desktop/Main.kt (start, selfTest, applyStagedForTest, restartNow),
// desktop/MacAppUpdates.kt (state, the exhaustive State `when`, checkNow, restartNow), desktop/MacChrome.kt
// (State.Ready.version), desktop/MainMenu.kt (checkNow) and desktop/MacSettings.kt (autoCheck, setAutoCheck).
package net.midevio.kit.desktop

import java.io.File
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import net.midevio.kit.core.Ed25519
import okhttp3.OkHttpClient
import okhttp3.Request
import org.w3c.dom.Element

/**
 * A Sparkle-style self-updater. It reads the appcast at [MacUpdaterConfig.appcastUrl] (RSS items whose
 * `enclosure` carries `url`, `sparkle:version` and `sparkle:edSignature`; the version may also be a
 * `<sparkle:version>` element), takes the highest version, and when that is newer than the running
 * one downloads it, checks its Ed25519 signature against the config's key and stages it in
 * `<DesktopPaths.home>/updates`. Installing swaps the installed app (the `.app` bundle on macOS, the
 * jpackage folder elsewhere) for the staged archive's content and drops the CDS archive.
 *
 * The running version is the `app.version` system property, else jpackage's `jpackage.app-version`,
 * else "0". The installed app is found from jpackage's `jpackage.app-path`; without it (a development
 * run) background checks and installs are [State.Unavailable]; [selfTest] still checks and stages.
 */
class MacUpdater(private val config: MacUpdaterConfig) {
    /** The updater's state, as the app shows it. */
    sealed interface State {
        data object Idle : State
        data object Checking : State
        /** Nothing newer, checked at [at] (Unix ms). */
        data class UpToDate(val at: Long) : State
        data class Downloading(val version: String) : State
        /** [version] is downloaded, verified and staged; a restart installs it. */
        data class Ready(val version: String) : State
        data class Failed(val message: String) : State
        data class Unavailable(val reason: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    @Volatile private var http: OkHttpClient? = null
    private val checking = Mutex()

    private val running: String =
        System.getProperty("app.version") ?: System.getProperty("jpackage.app-version") ?: "0"
    private val updatesDir: File get() = File(DesktopPaths.home, "updates").also { it.mkdirs() }
    private val marker: File get() = File(updatesDir, "staged")

    /**
     * Starts the background work on [scope]: reports the running version; installs an update staged by
     * an earlier run (unless [MacUpdaterConfig.isBusy]) and relaunches, calling [onExit] to end this
     * process; then checks a minute after start and every 6 hours while [autoCheck] is on.
     */
    fun start(scope: CoroutineScope, http: OkHttpClient, onExit: () -> Unit) {
        this.http = http
        scope.launch(Dispatchers.IO) {
            val root = installRoot()
            if (root == null) {
                _state.value = State.Unavailable("not running from an installed app")
                report()
                return@launch
            }
            File(root.parentFile, ".${root.name}.old").deleteRecursively()
            val staged = staged()
            if (staged != null && newer(staged.first)) {
                if (!config.isBusy()) {
                    val error = install()
                    if (error == null) {
                        relaunch(root)
                        onExit()
                        return@launch
                    }
                    _state.value = State.Failed(error)
                } else {
                    _state.value = State.Ready(staged.first)
                }
            } else if (staged != null) {
                clearStaged()
            }
            report()
            delay(60_000L)
            while (isActive) {
                if (autoCheck()) checkNow()
                delay(6 * 3_600_000L)
            }
        }
    }

    /** Checks the feed now and downloads and stages a newer version; returns at once when a check is already running. */
    suspend fun checkNow() {
        if (installRoot() == null) {
            _state.value = State.Unavailable("not running from an installed app")
            return
        }
        check(http ?: OkHttpClient().also { http = it })
    }

    /**
     * Installs the staged version and relaunches the app once this process has ended, then calls
     * [exit]. Only while [state] is [State.Ready]; a failed install leaves the app as it is, with
     * [State.Failed].
     */
    fun restartNow(exit: () -> Unit) {
        if (_state.value !is State.Ready) return
        val root = installRoot() ?: return
        val error = install()
        if (error != null) {
            _state.value = State.Failed(error)
            return
        }
        relaunch(root)
        exit()
    }

    /**
     * One check with [http], whether or not the app is installed, and the resulting state as a line:
     * `READY <version> …` when a newer signed version is staged, else `UP-TO-DATE …`, `FAILED …` or `UNAVAILABLE …`.
     */
    suspend fun selfTest(http: OkHttpClient): String {
        check(http)
        return when (val s = _state.value) {
            is State.Ready -> "READY ${s.version} staged at ${staged()?.second} (running $running)"
            is State.UpToDate -> "UP-TO-DATE running $running, feed ${config.appcastUrl}"
            is State.Failed -> "FAILED ${s.message}"
            is State.Unavailable -> "UNAVAILABLE ${s.reason}"
            else -> s.toString().uppercase()
        }
    }

    /** Installs the staged version without relaunching, and prints what happened. */
    fun applyStagedForTest() {
        val version = staged()?.first
        val error = install()
        println(if (error == null) "update $version installed at ${installRoot()}" else "update not installed: $error")
    }

    /** Whether background checks are on (default on). */
    fun autoCheck(): Boolean = prefs.getBoolean("auto_check", true)

    fun setAutoCheck(on: Boolean) = prefs.putBoolean("auto_check", on)

    private val prefs by lazy { FilePrefs("updater") }

    private suspend fun check(http: OkHttpClient) {
        if (!checking.tryLock()) return
        try {
            val key = runCatching { Base64.getDecoder().decode(config.ed25519PublicKey.trim()) }.getOrNull()
            if (key == null || key.size != 32) {
                _state.value = State.Unavailable("no valid update signing key")
                return
            }
            _state.value = State.Checking
            _state.value = withContext(Dispatchers.IO) { fetchAndStage(http, key) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = State.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            checking.unlock()
        }
        report()
    }

    private fun fetchAndStage(http: OkHttpClient, key: ByteArray): State {
        val feed = get(http, config.appcastUrl) { it.body.string() }
        val item = parseAppcast(feed).maxWithOrNull { a, b -> compareVersions(a.version, b.version) }
        if (item == null || !newer(item.version)) return State.UpToDate(System.currentTimeMillis())
        staged()?.let { (version, file) -> if (version == item.version && file.isFile) return State.Ready(version) }

        _state.value = State.Downloading(item.version)
        val name = "update-" + item.version.replace(Regex("[^A-Za-z0-9._-]"), "_") + "." + archiveExt(item.url)
        val part = File(updatesDir, "download.part")
        get(http, item.url) { r -> part.outputStream().use { r.body.byteStream().copyTo(it) } }
        val bytes = part.readBytes()
        if (item.length != null && item.length != bytes.size.toLong()) {
            part.delete()
            error("download of ${item.version} is ${bytes.size} bytes, the feed says ${item.length}")
        }
        val sig = runCatching { Base64.getDecoder().decode(item.signature.trim()) }.getOrNull()
        if (sig == null || !Ed25519.verify(key, bytes, sig)) {
            part.delete()
            error("the signature of ${item.version} does not verify")
        }
        clearStaged()
        val file = File(updatesDir, name)
        if (!part.renameTo(file)) error("cannot stage ${item.version} in $updatesDir")
        marker.writeText(item.version + "\n" + file.name + "\n")
        return State.Ready(item.version)
    }

    private fun <T> get(http: OkHttpClient, url: String, read: (okhttp3.Response) -> T): T {
        val req = Request.Builder().url(url).header("User-Agent", "${config.appName}/$running").build()
        return http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("GET $url → ${r.code}")
            read(r)
        }
    }

    private class Item(val version: String, val url: String, val signature: String, val length: Long?)

    private fun parseAppcast(xml: String): List<Item> {
        val f = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        val doc = f.newDocumentBuilder().parse(xml.byteInputStream())
        val items = doc.getElementsByTagName("item")
        return (0 until items.length).mapNotNull { i ->
            val item = items.item(i) as Element
            val enc = item.getElementsByTagName("enclosure").item(0) as? Element ?: return@mapNotNull null
            val version = enc.getAttributeNS(SPARKLE, "version").ifEmpty {
                item.getElementsByTagNameNS(SPARKLE, "version").item(0)?.textContent?.trim().orEmpty()
            }
            val url = enc.getAttribute("url")
            if (version.isEmpty() || url.isEmpty()) return@mapNotNull null
            Item(version, url, enc.getAttributeNS(SPARKLE, "edSignature"), enc.getAttribute("length").toLongOrNull())
        }
    }

    private fun newer(version: String) = compareVersions(version, running) > 0

    /** The staged version and its archive, when one is staged. */
    private fun staged(): Pair<String, File>? {
        val lines = marker.takeIf { it.isFile }?.readLines() ?: return null
        val file = File(updatesDir, lines.getOrNull(1) ?: return null)
        return if (file.isFile) lines[0] to file else null
    }

    private fun clearStaged() {
        updatesDir.listFiles()?.forEach { if (it.name.startsWith("update-")) it.delete() }
        marker.delete()
    }

    /**
     * Swaps the installed app for the staged archive's content: unpacks it next to the app, moves the
     * app aside (deleted at the next start) and the new one into its place, drops the CDS archive.
     * Null when done, else why not.
     */
    private fun install(): String? = runCatching {
        val root = installRoot() ?: return "not running from an installed app"
        val (version, archive) = staged() ?: return "no update is staged"
        val work = File(root.parentFile, ".${root.name}.update")
        work.deleteRecursively()
        work.mkdirs()
        val cmd = when {
            archive.name.endsWith(".zip") && DesktopPaths.isMac -> listOf("/usr/bin/ditto", "-x", "-k", archive.path, work.path)
            archive.name.endsWith(".zip") -> listOf("unzip", "-q", archive.path, "-d", work.path)
            else -> listOf("tar", "-xf", archive.path, "-C", work.path)
        }
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) return "unpacking $version failed: ${out.trim().take(300)}"
        val entries = work.listFiles().orEmpty().filterNot { it.name.startsWith(".") || it.name == "__MACOSX" }
        val fresh = entries.firstOrNull { it.isDirectory && it.name.endsWith(".app") }
            ?: entries.singleOrNull()?.takeIf { it.isDirectory && !DesktopPaths.isMac }
            ?: work.takeIf { !DesktopPaths.isMac && File(it, "bin").isDirectory }
            ?: return "the archive of $version holds no app"
        val old = File(root.parentFile, ".${root.name}.old")
        old.deleteRecursively()
        if (!root.renameTo(old)) return "cannot move $root aside"
        if (!fresh.renameTo(root)) {
            old.renameTo(root)
            return "cannot move $version into $root"
        }
        work.deleteRecursively()
        File(config.cdsArchivePath).delete()
        clearStaged()
        null
    }.getOrElse { it.message ?: it.javaClass.simpleName }

    /** Starts the installed app again once this process has ended. */
    private fun relaunch(root: File) {
        val launcher = System.getProperty("jpackage.app-path")
        val cmd = if (DesktopPaths.isMac) listOf("/usr/bin/open", root.path) else listOf(launcher)
        val pid = ProcessHandle.current().pid().toString()
        ProcessBuilder(
            listOf("/bin/sh", "-c", "p=\$1; shift; while kill -0 \"\$p\" 2>/dev/null; do sleep 0.2; done; exec \"\$@\"", "sh", pid) + cmd,
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }

    /** The installed app: the `.app` bundle holding the launcher on macOS, the jpackage folder (`<root>/bin/<launcher>`) elsewhere. */
    private fun installRoot(): File? {
        val launcher = System.getProperty("jpackage.app-path")?.let(::File) ?: return null
        return if (DesktopPaths.isMac) generateSequence(launcher) { it.parentFile }.firstOrNull { it.name.endsWith(".app") }
        else launcher.parentFile?.parentFile
    }

    private suspend fun report() {
        val name = when (val s = _state.value) {
            State.Idle -> "idle"
            State.Checking -> "checking"
            is State.UpToDate -> "up-to-date"
            is State.Downloading -> "downloading"
            is State.Ready -> "ready"
            is State.Failed -> "failed"
            is State.Unavailable -> "unavailable"
        }
        runCatching {
            config.versionReporter(RunningVersion(config.appId, running, name, staged()?.first, System.currentTimeMillis()))
        }
    }

    private companion object {
        const val SPARKLE = "http://www.andymatuschak.org/xml-namespaces/sparkle"

        fun archiveExt(url: String): String {
            val path = url.substringBefore('?').substringAfterLast('/')
            return listOf("tar.gz", "tgz", "tar.xz", "tar.bz2", "zip").firstOrNull { path.endsWith(".$it") } ?: "zip"
        }

        /** Compares dotted versions number by number ("1.10" > "1.9", "971800" > "971791"). */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.map { it.toBigInteger() }
            val y = b.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.map { it.toBigInteger() }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = (x.getOrNull(i) ?: java.math.BigInteger.ZERO).compareTo(y.getOrNull(i) ?: java.math.BigInteger.ZERO)
                if (c != 0) return c
            }
            return 0
        }
    }
}
