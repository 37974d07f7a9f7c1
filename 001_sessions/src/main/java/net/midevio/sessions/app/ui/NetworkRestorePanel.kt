package net.midevio.sessions.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.RescueRelay

/** How often a running restore's status is refreshed, in milliseconds. */
internal const val NET_RESTORE_POLL_MS = 5000L

private val DiskShape = RoundedCornerShape(8.dp)

/**
 * Card for restoring onto a rented server. Holds the form state and,
 * while the card is open, polls the status of a running restore job.
 */
@Composable
fun NetworkRestorePanel(
    app: AppHost,
    relay: RescueRelay,
    imageBase: String? = "https://media.vendor.example/dr/restore-image/",
    verifyKey: String? = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
) {
    // Coroutines launched from this scope are cancelled when the panel leaves the composition.
    val scope = rememberCoroutineScope()
    val open = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val challenge = remember { mutableStateOf("") }
    val hetznerReady = remember { mutableStateOf(false) }
    val job = remember { mutableStateOf<NetJob?>(null) }
    val servers = remember { mutableStateOf<Any?>(null) }
    val host = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("22") }
    val user = remember { mutableStateOf("root") }
    val password = remember { mutableStateOf("") }
    val inspection = remember { mutableStateOf<Any?>(null) }
    val image = remember { mutableStateOf<Any?>(null) }
    val target = remember { mutableStateOf<Any?>(null) }
    val stick = remember { mutableStateOf<Any?>(null) }

    // An armed selection is cleared again after 8 seconds.
    val armedDisk = remember { mutableStateOf<String?>(null) }
    val armedHandle = armedDisk.value
    // Keyed on the armed value, so arming another disk restarts the countdown, and clearing it
    // cancels the pending reset.
    LaunchedEffect(armedHandle) {
        if (armedDisk.value != null) {
            delay(8_000)
            armedDisk.value = null
        }
    }

    // Poll a running restore's status; stops once the job finishes.
    val isOpen = open.value
    // Reading these here restarts the effect when the card opens or a job starts running.
    val jobRunning = job.value?.running
    LaunchedEffect(isOpen, jobRunning) {
        // Each pass re-reads the state, so closing the card or the job finishing stops polling
        // within one interval. The first refresh comes only after the first delay.
        while (open.value && job.value?.running == true) {
            delay(5_000)
            // A failed refresh is swallowed, so polling goes on and retries on the next pass.
            runCatching { reload(relay, status, challenge, hetznerReady, job) }
        }
    }

    RecoverCard("RESTORE ONTO A RENTED SERVER", "net-restore-card") {
        restoreBody(
            scope, relay, job, open, busy, status, challenge, hetznerReady,
            inspection, servers, app, armedDisk, host, port, user, password,
            imageBase, verifyKey, image, target, stick, this,
        )
    }
}
