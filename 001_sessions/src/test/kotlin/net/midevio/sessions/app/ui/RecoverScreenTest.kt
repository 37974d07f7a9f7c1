/*
 * Exercises the recover hub and the paper-key loader. Each test seals a runbook with age to a
 * fresh X25519 recipient and signs it with the root Ed25519 key or another key. The files are
 * published on RecoverTestHost's local server under /dr/. The UI test wraps RecoverScreen in the
 * window's routeKey handler, so key events pass the program's shortcut routing first. The other
 * tests call Recover.tryLoad and the crucial-drive helpers directly.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import java.awt.event.KeyEvent as AwtKeyEvent
import java.nio.file.Files
import java.security.SecureRandom
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import javax.swing.JPanel
import net.midevio.kit.core.Bech32
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.recover.CrucialRestore
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.core.ageEncrypt
import net.midevio.sessions.desktop.routeKey
import org.bouncycastle.math.ec.rfc7748.X25519

/** The recover hub behind its presence check, and the manual rebuild guide opened with the paper key. */
@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
class RecoverScreenTest {
    private val host = RecoverTestHost(RecoverLocal(), Files.createTempDirectory("recover").toFile())
    private val runbook = "# Rebuild\nGenerated 2026-01-02T03:04:05Z\n## Step 1\nBoot the new server from the stick.\n"

    @AfterTest fun close() = host.close()

    /** An X25519 paper identity (AGE-SECRET-KEY-1…) and its recipient key. */
    private fun paperKey(): Pair<String, ByteArray> {
        // The 32-byte secret comes from SecureRandom and the recipient is derived from it; Bech32
        // with the age-secret-key- prefix, upper-cased, gives the paper form.
        val secret = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
        val recipient = ByteArray(32).also { X25519.generatePublicKey(secret, 0, it, 0) }
        return Bech32.encode("age-secret-key-", secret).uppercase() to recipient
    }

    /** Publishes the runbook sealed to [recipient], with its signature (by the root unless [signer]). */
    private fun publish(recipient: ByteArray, signer: ByteArray? = null) {
        // The signature is over the plaintext runbook, not the sealed file, and both files sit
        // under the /dr/ base the screen and tryLoad are given.
        host.local.file("/dr/RECOVERY.md.age", ageEncrypt(runbook.toByteArray(), recipient))
        host.local.file("/dr/RECOVERY.md.sig", RecoverKeys.sig(runbook.toByteArray(), signer))
    }

    @Test fun `behind the presence check, the paper key opens the signed runbook`() = runComposeUiTest {
        val (key, recipient) = paperKey()
        publish(recipient)
        host.present = false
        // The window's key handler sees every key first, as it does in the program.
        setContent {
            Box(Modifier.onPreviewKeyEvent(::routeKey)) {
                RecoverScreen(
                    host, wide = false, relay = host.relay(), onDone = {}, http = host.http, base = host.local.url("/dr/"),
                    verifyKey = RecoverKeys.rootPub, embedded = null, cosignWaiting = { false }, yubiEscrow = null,
                )
            }
        }
        // A declined check shows only the retry; the hub opens once the check passes.
        waitUntilExactlyOneExists(hasTestTag("recover-retry"))
        assertEquals(0, onAllNodes(hasTestTag("recover-last-resort-open")).fetchSemanticsNodes().size)
        host.present = true
        onNodeWithTag("recover-retry").performClick()
        waitUntilExactlyOneExists(hasTestTag("recover-last-resort-open"))
        // The declined first check and the retry's check ask with the same reason, so it is
        // recorded twice.
        assertEquals(listOf("Open recover", "Open recover"), host.presenceAsked)

        onNodeWithTag("recover-last-resort-open").performScrollTo().performClick()
        // The "1" of AGE-SECRET-KEY-1 comes as the window gets a typed key (press, typed, release): it goes
        // into the field, and the window's key handler takes it for no pane shortcut.
        val typed = key.lowercase().chunked(8).joinToString(" ")
        // Clears earlier shortcut events so the replay-cache check below sees only what this key
        // produced.
        Shortcuts.consumed()
        onNodeWithTag("recover-key").performTextInput(typed.substringBefore('1'))
        for ((id, type) in listOf(AwtKeyEvent.KEY_PRESSED to KeyEventType.KeyDown, AwtKeyEvent.KEY_TYPED to KeyEventType.Unknown,
                AwtKeyEvent.KEY_RELEASED to KeyEventType.KeyUp)) {
            // As the window delivers a typed key, press and release carry VK_1 while KEY_TYPED
            // carries VK_UNDEFINED with the character.
            val awt = AwtKeyEvent(JPanel(), id, 0, 0, if (id == AwtKeyEvent.KEY_TYPED) AwtKeyEvent.VK_UNDEFINED else AwtKeyEvent.VK_1, '1')
            onNodeWithTag("recover-key").performKeyPress(KeyEvent(Key.One, type, '1'.code, nativeEvent = awt))
        }
        assertEquals(emptyList(), Shortcuts.events.replayCache)
        onNodeWithTag("recover-key").performTextInput(typed.substringAfter('1'))
        waitUntilExactlyOneExists(hasText("Boot the new server from the stick."), 10_000)
        // The status text is taken from the runbook's Generated line, shown in UTC.
        onNodeWithTag("recover-status").assertTextContains("LIVE 2 JAN 2026 03:04 UTC", substring = true)
    }

    @Test fun `a wrong paper key or a signature by another key opens nothing`() {
        val (key, recipient) = paperKey()
        val lines = mutableListOf<String>()
        fun load(typed: String) = Recover.tryLoad(
            typed, null, RecoverKeys.rootPub, host.http, host.local.url("/dr/"), onFetch = { lines += it },
        )
        publish(recipient)
        // A fresh paperKey pair is not the identity the runbook was sealed to, so it opens
        // nothing.
        assertNull(load(paperKey().first))
        // The runbook is re-signed by a seed other than the root, so the right key still decrypts
        // but the check against rootPub fails.
        publish(recipient, signer = ByteArray(32) { 9 })
        assertNull(load(key))
        // Each attempt reports checking… then refused through onFetch.
        assertEquals(listOf("checking…", "refused", "checking…", "refused"), lines)
    }

    @Test fun `the crucial bar numbers the step in progress, and a lone unidentifiable drive is not called one of several`() {
        val drive = CrucialRestore.Drive("not-a-uuid", "disk4", true, null, null)
        // A drive whose first field is not a UUID cannot be identified; Running at the guards
        // stage is numbered step 1 of the STAGES count.
        assertEquals("BACKING UP TO CRUCIAL · STEP 1 OF ${CrucialRestore.STAGES.size} · DON'T UNPLUG",
            crucialBarLine(CrucialRestore.Phase.Running(drive, "guards", "", 0), null, false)?.first)
        // With that single drive in the probe, the advice says it could not be identified, not
        // that it is one of several.
        assertEquals("The drive found could not be identified. Plug in the Crucial drive (label CRUCIAL-BACKUP).",
            CrucialRestore.advice(CrucialRestore.Probe(true, "", listOf(drive))))
    }
}
