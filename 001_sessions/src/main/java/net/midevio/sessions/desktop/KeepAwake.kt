package net.midevio.sessions.desktop

import net.midevio.kit.desktop.DesktopPaths

/**
 * Holds an OS-level idle/sleep inhibitor on macOS (`/usr/bin/caffeinate -d -i`) so the machine
 * stays awake while at least one holder is registered. Ref-counted per tag; the process is bound
 * to this JVM's pid via `-w` so it can't outlive the app. No-op off macOS.
 */
object KeepAwake {
    private val holders = HashSet<String>()
    private var proc: Process? = null

    @Synchronized
    fun acquire(tag: String) {
        holders.add(tag)
        // The tag is recorded even off macOS, so held() tracks holders on every platform. Holders
        // form a set, so acquiring a tag twice and releasing it once drops it.
        if (proc != null || !DesktopPaths.isMac) return
        proc = runCatching {
            ProcessBuilder(
                "/usr/bin/caffeinate",
                "-d",
                "-i",
                "-w",
                ProcessHandle.current().pid().toString(),
            )
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.getOrNull() // caffeinate missing/unsupported: degrade to a no-op, never crash the app
    }

    @Synchronized
    fun release(tag: String) {
        holders.remove(tag)
        // Only the last release stops caffeinate. Releasing an unknown tag while none are held
        // still clears the null process harmlessly.
        if (holders.isEmpty()) {
            proc?.destroy()
            proc = null
        }
    }

    @Synchronized
    fun held(): Boolean = holders.isNotEmpty()
}
