package net.midevio.sessions.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import kotlin.io.readText
import kotlin.io.writeBytes
import kotlin.io.writeText

import net.midevio.sessions.app.recover.Recover

/**
 * Mac one-button disaster recovery. Writes the signed artifact to
 * `~/Recovery/`, then opens a Terminal that starts a new Claude Code session
 * seeded with it. If Claude is missing, the saved runbook still stands on
 * its own.
 */
object RecoveryLauncher {
    internal var dir = File(System.getProperty("user.home"), "Recovery")
    internal var claude = File("/opt/homebrew/bin/claude")

    /** How to open the prepared Terminal (default spawns it). */
    internal var launch: (List<String>) -> Unit = { ProcessBuilder(it).start() }

    /** Returns null on success, else a user-facing line naming the manual
     * fallback (the ~/Recovery files). */
    fun start(doc: Recover.Doc): String? {
        if (!DesktopPlatformCheck.isMac) return "Start recovery is for the Mac"
        // This return exits start itself, so a failed save skips the Claude check and Terminal.
        runCatching { save(doc) }.onFailure {
            return "Could not save the runbook to ~/Recovery: ${it.message}"
        }
        // Checked after saving, so the runbook exists even without Claude.
        if (!claude.canExecute())
            return "Claude is not installed at $claude. The runbook is in ~/Recovery/RECOVERY.md"
        runCatching {
            val script = File(dir, ".start-recovery.command")
            script.writeText(
                "#!/bin/zsh\n" +
                "cd \"\$HOME/Recovery\" || exit 1\n" +
                "exec $claude ${shellQuote("Disaster recovery of the SEQ1 box. Read ~/Recovery/RECOVERY.md in full. Do step 0 first (verify its signature with the key and signature files beside it), then follow its Instructions for Claude on the MacBook one step at a time. Ask me to type the escrow key into ~/Recovery/key.txt myself; never print or repeat it.")}\n",
            )
            // Terminal runs the script through open, so it needs the execute bit; owner-only like
            // the rest of ~/Recovery.
            Files.setPosixFilePermissions(script.toPath(), PosixFilePermissions.fromString("rwx------"))
            launch(listOf("/usr/bin/open", "-a", "Terminal", script.path))
        }.onFailure { return "Could not open Terminal: ${it.message}" }
        return null
    }

    /** Atomic write into ~/Recovery (private dir, private files). */
    internal fun save(doc: Recover.Doc) {
        dir.mkdirs()
        // A permission failure is ignored; the files are still written.
        runCatching {
            Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"))
        }
        // Never clobber a newer signed kit with an older or equally old one.
        val mine = File(dir, "RECOVERY.md").takeIf { it.isFile }?.readText()
            ?.let { Recover.generatedOf(it) }
        // A missing timestamp on either side always overwrites. Instants are compared, so one
        // moment written with different offsets counts as equal and is skipped. An unparsable
        // timestamp throws, which start reports as a save failure.
        if (mine != null && doc.generated != null && !instantOf(doc.generated).isAfter(instantOf(mine)))
            return
        put("RECOVERY.md", doc.text.toByteArray(Charsets.UTF_8))
        put("RECOVERY.md.sig", Base64.getEncoder().encodeToString(doc.sig).toByteArray(Charsets.UTF_8))
        put("recovery-signing-key.pub.pem", Recover.signingKeyPem().toByteArray(Charsets.UTF_8))
    }

    private fun instantOf(iso: String) = java.time.OffsetDateTime.parse(iso).toInstant()

    private fun put(name: String, bytes: ByteArray) {
        // Writing the temp file in the same directory keeps the move on one filesystem, as
        // ATOMIC_MOVE needs. Readers then see the old file or the new one, never a partial one.
        val tmp = File(dir, ".$name.tmp")
        tmp.writeBytes(bytes)
        Files.move(
            tmp.toPath(),
            File(dir, name).toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
        )
    }

    /** Single-quote a string for a zsh script. */
    internal fun shellQuote(s: String) = "'" + s.replace("'", "'\\''") + "'"
}
