package net.midevio.sessions.desktop

import net.midevio.kit.desktop.DesktopPaths
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Locates + runs the `seq1-mac-helper` binary, either named by the `SEQ1_MAC_HELPER`
 * environment variable or shipped beside the packaged app. A missing helper returns `null`
 * so the caller can treat the feature as unavailable.
 */
object MacHelper {
    /** The helper binary, or `null` when it isn't present or not executable (or not on macOS). */
    val file: File? by lazy {
        // The env var is tried before the bundled binary. The macOS check applies to every
        // candidate, so off macOS the result is null even when the env var is set.
        listOfNotNull(
            System.getenv("SEQ1_MAC_HELPER")?.let { File(it) },
            System.getProperty("jpackage.app-path")?.let { File(it).parentFile?.resolve("seq1-mac-helper") },
        ).firstOrNull { DesktopPaths.isMac && it.canExecute() }
    }

    /**
     * Runs the helper with [args], returning `(exitCode, stdoutTrim)`, or `null` when the helper is
     * unavailable or the call fails. After the output is read, the wait for exit is bounded by
     * [timeoutMs] and a process that hasn't exited by then is force-killed.
     */
    fun run(
        vararg args: String,
        timeoutMs: Long = 10_000,
    ): Pair<Int, String>? {
        val f = file ?: return null
        // A failure to start or read the helper also ends in null rather than an exception.
        return runCatching {
            val p =
                ProcessBuilder(listOf(f.path) + args)
                    .redirectErrorStream(true)
                    .start()
            p.outputStream.close() // EOF on stdin so the helper never waits for input
            // Stderr is merged into this stream. The read blocks until the helper closes its
            // output.
            val out = p.inputStream.bufferedReader().readText()
            // On timeout, any output already read is dropped and the result is null.
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly()
                null
            } else {
                p.exitValue() to out.trim()
            }
        }.getOrNull()
    }
}

/**
 * Runs a finite [cmd] with stdin closed and stderr discarded, returning `(exitCode, stdout)`.
 * Stdout is read on its own thread during the wait, so neither a full pipe nor a command that
 * stalls without closing its output outlasts the wait: after [timeoutSeconds] the command is
 * killed and the exit code is -1.
 */
internal fun runFinite(cmd: List<String>, timeoutSeconds: Long): Pair<Int, String> {
    val p = ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    p.outputStream.close()
    var out = ""
    val reader = Thread { out = runCatching { p.inputStream.bufferedReader().readText() }.getOrDefault("") }
        .apply { isDaemon = true; start() }
    if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { p.destroyForcibly(); reader.join(1000); return -1 to out }
    reader.join()
    return p.exitValue() to out
}
