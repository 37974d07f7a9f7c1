package net.midevio.sessions.app.voice

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.ClientReporter
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.moveOver
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.VoiceLaunchResult
import net.midevio.sessions.core.isNothingHeardLaunch
import net.midevio.sessions.core.presignDictation
import net.midevio.sessions.core.putToR2
import net.midevio.sessions.core.voiceLaunch

/**
 * Durable outbox for voice launches. Each launch's payload and metadata are
 * written to disk first, then delivered in the background: presign, upload
 * the payload, then launch. Once the upload's publicUrl is recorded, later
 * passes skip straight to the launch.
 */
object Outbox {
  private val jsonFmt = Json { ignoreUnknownKeys = true }

  /** Items older than this are dropped instead of delivered. */
  const val MAX_AGE_MS: Long = 30 * 60 * 1000L

  // Timing knobs for 409 polling and the transient-failure ride-through.
  internal var pollMs: Long = 3_000L
  /**
   * At 3 s per poll, the 120 s window allows about 40 launch attempts.
   */
  private const val POLL_WINDOW_MS: Long = 120_000L
  internal var rideThroughMs: Long = 45_000L
  internal var rideThroughFirstDelayMs: Long = 1_000L
  private const val RIDE_THROUGH_MAX_DELAY_MS: Long = 8_000L

  private fun dir(): File = File(Platform.host.storageDir, "outbox").apply { mkdirs() }
  fun payloadFile(rid: String): File = File(dir(), "$rid.bin")

  fun add(item: OutboxItem, payload: ByteArray) {
    synchronized(this) {
      // The payload is written before the metadata, so any item that pending() lists already has
      // its payload file.
      payloadFile(item.rid).writeBytes(payload)
      save(item)
    }
    // A drain is scheduled as well, so the item still goes out if the immediate attempt fails.
    drain()
    // Immediate delivery attempt once the payload and metadata are on disk.
    Platform.host.appScope.launch(Dispatchers.IO) { deliver() }
  }

  @Synchronized fun save(item: OutboxItem) {
    File(dir(), "${item.rid}.json.tmp").also {
      it.writeText(jsonFmt.encodeToString(OutboxItem.serializer(), item))
      // Writing to a .tmp file and renaming it means pending() never reads half-written metadata,
      // since "x.json.tmp" does not end with ".json".
      it.moveOver(File(dir(), "${item.rid}.json"))
    }
  }

  @Synchronized fun remove(rid: String) {
    payloadFile(rid).delete()
    File(dir(), "$rid.json").delete()
  }

  fun pending(): List<OutboxItem> =
    dir().listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull {
      // Unreadable metadata files are skipped, not deleted, so one bad file does not stop the
      // pass.
      runCatching { jsonFmt.decodeFromString(OutboxItem.serializer(), it.readText()) }.getOrNull()
    }

  /** Asks the host to schedule a background delivery pass. */
  fun drain() = Platform.host.scheduleVoiceDrain()

  /** Retries voiceLaunch while the server answers 409, for up to POLL_WINDOW_MS. */
  internal suspend fun launchPolling(
    api: SessionsApi,
    publicUrl: String,
    keyB64: String,
    rid: String,
  ): VoiceLaunchResult {
    val deadline = System.currentTimeMillis() + POLL_WINDOW_MS
    while (true) {
      try {
        return api.voiceLaunch(publicUrl, keyB64, rid)
      } catch (e: ApiException) {
        if (e.status == 409 && System.currentTimeMillis() <= deadline) delay(pollMs) else throw e
      }
    }
  }

  /** Retries [block] with exponential backoff on transient ApiExceptions and
   *  IOExceptions, as long as the next wait stays within rideThroughMs;
   *  any other failure propagates. */
  private suspend fun <T> rideThrough(block: suspend () -> T): T {
    val deadline = System.currentTimeMillis() + rideThroughMs
    var wait = rideThroughFirstDelayMs
    while (true) {
      try {
        return block()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        val transient = (e is ApiException && e.isTransient()) || e is IOException
        // A wait is only taken if it ends before the deadline. With a 1 s first delay, an 8 s cap
        // and instant failures, the waits are 1, 2, 4, 8, 8, 8 and 8 s, 39 s in total; the next
        // would end at 47 s, past 45 s, so the error is rethrown.
        if (transient && System.currentTimeMillis() + wait <= deadline) {
          delay(wait)
          wait = (wait * 2).coerceAtMost(RIDE_THROUGH_MAX_DELAY_MS)
        } else {
          throw e
        }
      }
    }
  }

  /** Serialises delivery passes. */
  private val passLock = Mutex()

  /**
   * The mutex stops the immediate attempt from add() and a scheduled drain from delivering the
   * same item twice.
   */
  suspend fun deliver(): Boolean = passLock.withLock { deliverPass() }

  private suspend fun deliverPass(): Boolean {
    val app = Platform.host
    if (!app.hasIdentity) return false
    val api = SessionsApi(app.apiBase, app.http) { app.authToken() }
    // Separate client with a 60 s read timeout for the launch call.
    val launchApi = SessionsApi(
      app.apiBase,
      app.http.newBuilder().readTimeout(LAUNCH_READ_TIMEOUT_S, TimeUnit.SECONDS).build(),
    ) { app.authToken() }
    var busy = false
    for (item in pending().sortedBy { it.createdAt }) {
      // Age is counted from createdAt, so repeated retries never extend the 30-minute limit.
      if (System.currentTimeMillis() - item.createdAt > MAX_AGE_MS) {
        // Too old to launch: drop it and tell the user.
        remove(item.rid)
        VoiceActions.showToast("A voice launch didn't go through and was dropped. The recording is in Recordings.")
        ClientReporter.error("voice launch expired", ApiException(0, item.lastError ?: "expired after ${item.attempts} attempts"))
        VoiceActions.onLaunchResult(null)
        continue
      }
      var attempted = item.copy(attempts = item.attempts + 1)
      try {
        if (attempted.publicUrl == null) {
          val bytes = payloadFile(item.rid).readBytes()
          val v = rideThrough { api.presignDictation(item.target, item.rid) }
          rideThrough { api.putToR2(v.uploadUrl, bytes) }
          attempted = attempted.copy(publicUrl = v.publicUrl)
          save(attempted)
        }
        // publicUrl is non-null here because it was either loaded from disk or set just above.
        val r = rideThrough { launchPolling(launchApi, attempted.publicUrl!!, item.keyB64, item.rid) }
        remove(item.rid)
        item.recordingId?.let { Recordings.delete(it) }
        VoiceActions.onLaunchResult(r.session)
      } catch (e: ApiException) {
        val msg = e.message
        if (isNothingHeardLaunch(e)) {
          remove(item.rid)
          item.recordingId?.let { Recordings.delete(it) }
          VoiceActions.showToast("Nothing heard, try again")
          VoiceActions.onLaunchResult(null)
        } else if (e.status == 409 || e.status >= 500 || e.isUnauthorised) {
          // Conflicts, server errors and auth failures are retried on a later pass.
          save(attempted.copy(lastError = msg))
          busy = true
        } else {
          remove(item.rid)
          VoiceActions.showToast("Launch failed: $msg. The recording is in Recordings.")
          ClientReporter.error("voice launch upload", e)
          VoiceActions.onLaunchResult(null)
        }
      } catch (e: CancellationException) {
        // Record the attempt before propagating.
        save(attempted.copy(lastError = "cancelled"))
        throw e
      } catch (e: Exception) {
        save(attempted.copy(lastError = e.message))
        // The offline toast is shown only on the first failed pass for an item.
        if (attempted.attempts == 1) {
          VoiceActions.showToast("Offline — this launch will go out when you're back online")
          VoiceActions.fabPhase.value = FabPhase.IDLE
        }
        busy = true
      }
    }
    // True when at least one item was kept for a later pass.
    return busy
  }

  private const val LAUNCH_READ_TIMEOUT_S = 60L
}

/** The default [OutboxItem.kind]. */
const val KIND_LAUNCH = "launch"
