/*
 * Shows two Mac-only overlays that share one framed look: an update banner and a one-time prompt
 * about opening the app at login. The banner watches the shared updater state and the recorder's
 * live recording, and it shows only while an update is ready. The login prompt reads and writes
 * the "login_offer_shown" flag in the "mac" FilePrefs file, and it changes login items only
 * through SessionsMac.loginItem. Both overlays use the private Chip for their buttons.
 */
package net.midevio.sessions.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.desktop.FilePrefs
import net.midevio.kit.desktop.MacUpdater
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.voice.Recorder

/**
 * The Mac's app-level chrome: the update banner and the one-time offer to open
 * the app at login.
 */
object MacChrome {

    /**
     * The quiet update surface. While a recording is live, or while [working] is
     * set, the restart chip is disabled and says what it is waiting for.
     */
    @Composable
    fun UpdateBanner(
        onRestart: () -> Unit,
        modifier: Modifier = Modifier,
        working: Boolean = false,
    ) {
        // Collecting the state means any change to the updater state recomposes the banner.
        val state by SessionsMac.updater.state.collectAsStateWithLifecycle()
        // Any updater state other than Ready makes the banner render nothing and return early.
        val ready = state as? MacUpdater.State.Ready ?: return
        // A non-null value means a recording is live.
        val recording by Recorder.active.collectAsStateWithLifecycle()

        Row(
            modifier
                .padding(16.dp)
                .background(Seq1.stone900, r4)
                .border(1.dp, Seq1.teal(.4f), r4)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("UPDATE ${ready.version} READY", color = Seq1.display, style = mono(10, tracking = Track.wide))
            Spacer(Modifier.width(12.dp))
            // The label checks recording before working, so when both hold the chip reads "AFTER
            // RECORDING". Either one disables the chip, so onRestart cannot fire until both clear.
            Chip(
                if (recording != null) "AFTER RECORDING" else if (working) "AFTER IT FINISHES" else "RESTART",
                enabled = recording == null && !working,
                onClick = onRestart,
            )
        }
    }

    /**
     * A YES/NOT NOW for opening the app at login. Nothing here reaches the login
     * items without the click, and the offer stays only until answered: either
     * answer is remembered.
     */
    @Composable
    fun LoginOffer(modifier: Modifier = Modifier) {
        // The prompt renders nothing when the login item is not available.
        if (!SessionsMac.loginItem.available) return
        val prefs = remember { FilePrefs("mac") }
        // The persisted flag is read once and kept in remembered state. Setting it hides the
        // prompt right away, without reading the prefs again.
        var shown by remember { mutableStateOf(prefs.getBoolean("login_offer_shown", false)) }
        if (shown) return
        // Only YES changes the login items, and it does so before the flag is saved. Both answers
        // save the flag, so the prompt stays hidden on later launches.
        fun done(enable: Boolean) {
            if (enable) SessionsMac.loginItem.setEnabled(true)
            prefs.putBoolean("login_offer_shown", true)
            shown = true
        }
        Column(
            modifier
                .padding(16.dp)
                .widthIn(max = 360.dp)
                .background(Seq1.stone900, r4)
                .border(1.dp, Seq1.teal(.4f), r4)
                .padding(14.dp),
        ) {
            Text("OPEN SEQ1 SESSIONS WHEN YOU LOG IN?", color = Seq1.display, style = mono(10, tracking = Track.wide))
            Spacer(Modifier.height(6.dp))
            Text(
                "You can change this any time in the ⋯ menu (⌘,).",
                color = Seq1.display(.5f),
                style = mono(10),
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("YES") { done(true) }
                Chip("NOT NOW") { done(false) }
            }
        }
    }

    /**
     * A disabled chip fades its border alpha from 0.4 to 0.15 and dims its text. Passing enabled
     * to clickable makes it ignore taps while disabled.
     */
    @Composable
    private fun Chip(label: String, enabled: Boolean = true, onClick: () -> Unit) {
        Text(
            label,
            modifier = Modifier
                .border(1.dp, Seq1.teal(if (enabled) .4f else .15f), r4)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = if (enabled) Seq1.teal else Seq1.display(.3f),
            style = mono(10, tracking = Track.wide),
        )
    }
}
