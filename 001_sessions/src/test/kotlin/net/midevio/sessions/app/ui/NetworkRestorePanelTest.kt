/*
 * Drives the network-restore panel against RecoverTestHost's local server. A signed restore image
 * is served under /dr/restore-image/, and the status and inspect endpoints get fixed answers. The
 * panel runs on a relay that signs in through the same server. The test presses START, waits for
 * the host form that only appears after it, fills the form and presses INSPECT. It then checks
 * both what the panel shows and what it posted.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import net.midevio.sessions.core.jsonBody

/** Network restore onto a rented server: START signs in to the relay, INSPECT posts the login and shows the inspection. */
@OptIn(ExperimentalTestApi::class)
class NetworkRestorePanelTest {
    /**
     * Each test gets a fresh local server and temp storage directory, and close tears down both.
     */
    private val host = RecoverTestHost(RecoverLocal(), Files.createTempDirectory("netrestore").toFile())

    @AfterTest fun close() = host.close()

    @Test fun `an inspect posts its fields and shows the inspection`() = runComposeUiTest {
        // restoreImageFiles signs the pointer and manifest with the root key, so passing
        // RecoverKeys.rootPub as verifyKey lets the panel accept version v7, which the image line
        // then shows.
        host.local.serve("/dr/restore-image/", restoreImageFiles(ByteArray(4096) { 5 }, version = "v7"))
        host.local.answer("GET /api/netrestore/status", """{"challenge":"ch-9","hetzner":false}""")
        host.local.answer(
            "POST /api/netrestore/inspect",
            """{"host":{"host":"198.51.100.4","port":2222,"user":"root"},"host_key":{"type":"ssh-ed25519","fingerprint":"SHA256:hostkeyfp"},""" +
                """"inspection":{"arch":"x86_64","uefi":true,"hostname":"rescue","disks":[""" +
                """{"path":"/dev/nvme0n1","bytes":512000000000,"model":"NVMe A","serial":"SA1"},""" +
                """{"path":"/dev/sda","bytes":64000000000,"model":"USB stick","serial":"SB2"}]},"blockers":[]}""",
        )
        val relay = host.relay()
        setContent {
            NetworkRestorePanel(host, relay, imageBase = host.local.url("/dr/restore-image/"), verifyKey = RecoverKeys.rootPub)
        }
        onNodeWithTag("net-restore-start").performClick()
        waitUntilExactlyOneExists(hasTestTag("net-restore-host"), 10_000)
        // The host is typed with spaces around it and the password with a leading one; the posted
        // body expects the host trimmed but the password sent as typed.
        onNodeWithTag("net-restore-host").performTextInput(" 198.51.100.4 ")
        // The posted port must be 222, so the typed 2 is added to what the field already holds
        // rather than replacing it.
        onNodeWithTag("net-restore-port").performTextInput("2")
        onNodeWithTag("net-restore-password").performTextInput(" pass word")
        onNodeWithTag("net-restore-inspect").performClick()

        waitUntilExactlyOneExists(hasTestTag("net-restore-inspection"), 10_000)
        onNodeWithTag("net-restore-hostkey").assertTextContains("ssh-ed25519 SHA256:hostkeyfp")
        onNodeWithTag("net-restore-image").assertTextContains("Image v7", substring = true)
        // the suggested pair: the big disk to restore onto, the small one to hold the image
        onNodeWithText("serial SA1 · ERASE + RESTORE ONTO").assertExists()
        onNodeWithText("serial SB2 · IMAGE DISK").assertExists()
        val inspect = host.local.requests("POST /api/netrestore/inspect").single()
        // relay-tok is the session RecoverLocal hands out at POST /api/auth/session, so this
        // header shows the inspect went through the relay's login.
        assertEquals("relay-tok", inspect.headers["x-session-token"])
        assertEquals(
            Json.parseToJsonElement("""{"host":"198.51.100.4","port":222,"user":"root","password":" pass word"}"""),
            inspect.jsonBody(),
        )
    }
}
