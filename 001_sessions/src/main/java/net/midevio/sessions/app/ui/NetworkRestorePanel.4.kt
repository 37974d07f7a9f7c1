package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay

@Composable
fun NetworkRestorePanel() {
    // Only this flag uses rememberSaveable, so it alone survives activity recreation; everything
    // else starts over.
    var open by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // The status message, and whether it reports a failure.
    var line by remember { mutableStateOf("" to false) }
    // The challenge reported by the rescue relay.
    var challenge by remember { mutableStateOf("") }
    var hetzner by remember { mutableStateOf(false) }
    var job by remember { mutableStateOf(NetJob.IDLE) }
    var servers by remember { mutableStateOf<List<HetznerServer>>(emptyList()) }

    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("58421") }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    var inspection by remember { mutableStateOf<NetInspection?>(null) }
    var image by remember { mutableStateOf<RestoreImage.Pointer?>(null) }
    var target by remember { mutableStateOf<NetRestore.Disk?>(null) }
    var stick by remember { mutableStateOf<NetRestore.Disk?>(null) }

    // What is armed, if anything.
    var armed by remember { mutableStateOf<String?>(null) }
    // The words the user has typed.
    var named by remember { mutableStateOf("") }

    // Shows the failure's message, or a generic one when it has none.
    fun problem(t: Throwable) {
        // An empty or whitespace-only message counts as none, so the generic text is shown
        // instead.
        line = (t.message?.takeIf { it.isNotBlank() } ?: "That did not work.") to true
    }

    // Reads the network restore status from the relay off the main thread.
    suspend fun reload(relay: RescueRelay) {
        // Only the relay call runs on the IO dispatcher; the assignments below run back in the
        // caller's context.
        val status = withContext(Dispatchers.IO) { relay.netRestoreStatus() }
        // A null status leaves challenge, hetzner and job at their previous values; only the
        // message changes, and it is marked as a failure.
        if (status == null) {
            line = "The rescue relay has no network restore yet." to true
            return
        }
        challenge = status.challenge
        hetzner = status.hetzner

        // Adopt its job.
        job = status.job
    }

}
