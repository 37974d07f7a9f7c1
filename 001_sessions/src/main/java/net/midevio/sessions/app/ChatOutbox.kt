package net.midevio.sessions.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.midevio.kit.core.ApiException
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.SessionsApi
import java.io.File
import java.util.UUID

/**
 * Persistent outbox for chat messages. A message you send is queued on disk
 * (chat-outbox.json, written via a temp file and a rename), then handed to the
 * relay, which owns the retry window. Once the relay has taken a message it is
 * stamped "accepted" and kept until the session's track record confirms it, the
 * relay reports it delivered past the grace window, or an age horizon passes.
 * A message the relay or backend says cannot arrive is removed and the user is
 * told. UI surfaces go through Platform.host / VoiceActions.
 */
object ChatOutbox {
    /** Past this age, a message the relay never accepted is dropped as not sent. */
    const val MAX_AGE_MS = 600_000L

    /** How long after acceptance a "delivered" relay state is still kept before
     *  the entry is removed without a confirmation. */
    const val CONFIRM_GRACE_MS = 30_000L

    // Send window and retry delay passed to the relay on each hand-off.
    internal var sendWindowMs = 4_000L
    internal var retryDelayMs = 1_000L

    private val json = Json { ignoreUnknownKeys = true }

    private val _items = MutableStateFlow<List<PendingChat>>(emptyList())

    /** Observers: the current outbox contents. */
    val items: StateFlow<List<PendingChat>> = _items

    private fun file(): File = File(Platform.host.storageDir, "chat-outbox.json")

    @Synchronized
    fun load(): List<PendingChat> {
        val loaded = runCatching {
            // A missing or unparsable file yields an empty outbox.
            json.decodeFromString(ListSerializer(PendingChat.serializer()), file().readText())
        }.getOrDefault(emptyList())
        _items.value = loaded
        return loaded
    }

    // Write to a sibling temp file, then rename it over the target.
    @Synchronized
    private fun store(list: List<PendingChat>) {
        val target = file()
        val tmp = File("${target.path}.tmp")
        tmp.writeText(json.encodeToString(ListSerializer(PendingChat.serializer()), list))
        // The full list is written to the temp file first, so an interrupted write leaves the
        // previous outbox file as it was.
        tmp.moveOver(target)
        _items.value = list
    }

    // Persist first, then schedule a drain and try to deliver right away on IO;
    // if that pass reports more work (or fails), schedule another drain.
    fun enqueue(session: String, text: String, generation: Long? = null) {
        // The current file contents are read before appending, so entries stored by other calls
        // are kept.
        synchronized(this) {
            store(load() + PendingChat(UUID.randomUUID().toString(), session, text, System.currentTimeMillis(), generation = generation))
        }
        drain()
        Platform.host.appScope.launch(Dispatchers.IO) {
            // A deliver() that throws counts as "more work" and schedules another drain.
            if (runCatching { deliver() }.getOrDefault(true)) drain()
        }
    }

    @Synchronized
    fun remove(id: String) {
        store(load().filterNot { it.id == id })
    }

    @Synchronized
    fun markError(id: String, error: String) {
        store(load().map { if (it.id == id) it.copy(lastError = error) else it })
    }

    // The relay took the message: stamp the acceptance time. Only stamped
    // entries have their state checked in deliver().
    @Synchronized
    private fun markAccepted(id: String) {
        store(load().map { if (it.id == id) it.copy(acceptedAt = System.currentTimeMillis()) else it })
    }

    // Clear the acceptance stamp so the next pass hands the message to the relay again.
    @Synchronized
    private fun markUnaccepted(id: String) {
        store(load().map { if (it.id == id) it.copy(acceptedAt = null) else it })
    }

    private val passLock = Mutex()

    /** Kick a wake-capable drain now (used after enqueue). */
    fun drain() = Platform.host.scheduleChatDrain()

    /**
     * Remove accepted messages whose prefixed ids appear in the session's track
     * record. Messages not yet in the record stay in the outbox.
     */
    @Synchronized
    fun confirmed(messageIds: Collection<String>) {
        val mature = messageIds.toHashSet()
        // Only accepted entries count; an id in the record whose entry was never stamped stays
        // queued.
        val done = load()
            .filter { it.acceptedAt != null && "dana-${it.id}" in mature }
            .mapTo(HashSet()) { it.id }
        // The file is read again, so only the matched ids are removed from the current list.
        if (done.isNotEmpty()) store(load().filterNot { it.id in done })
    }

    private fun notSent(session: String, why: String) {
        Platform.host.log("ChatOutbox", "message for $session not sent: $why")
        VoiceActions.showToast("Not sent to $session: $why")
    }

    // One mutex-guarded pass: expire old entries, check the relay state of
    // accepted ones, and hand unaccepted ones to the relay. Returns true when
    // another pass is needed.
    suspend fun deliver(): Boolean = passLock.withLock {
        val app = Platform.host
        // Without an identity, nothing is sent and false stops further drains.
        if (!app.hasIdentity) return@withLock false
        val api = SessionsApi(app.apiBase, app.http) { app.token().token }
        var retry = false
        val now = System.currentTimeMillis()

        // Age horizons, measured from the time the message was queued.
        for (p in load()) {
            val age = now - p.createdAt
            when {
                // Entries carrying the old "Not delivered" error are dropped without resending.
                p.lastError?.startsWith(NOT_DELIVERED) == true -> remove(p.id)
                // Never accepted by the relay within MAX_AGE: not sent.
                p.acceptedAt == null && age > MAX_AGE_MS -> {
                    remove(p.id); notSent(p.session, "it waited more than 10 minutes")
                }
                // Accepted but still unconfirmed past MAX_AGE plus the grace window: forget it.
                p.acceptedAt != null && age > MAX_AGE_MS + CONFIRM_GRACE_MS -> remove(p.id)
            }
        }
        // Ask the relay for the state of every accepted entry. If the states
        // can't be read, keep everything and try again on the next pass.
        val fresh = load().filter { it.acceptedAt != null }
        if (fresh.isNotEmpty()) {
            val states = try {
                api.chatOutboxStates(fresh.map { it.id })
            } catch (e: Exception) {
                retry = true
                null
            }
            if (states != null) for (p in fresh) when (states[p.id]) {
                "queued", "delivering" -> retry = true
                // Delivered: forget the entry once the grace window has passed.
                "delivered" -> if (System.currentTimeMillis() - (p.acceptedAt ?: 0L) > CONFIRM_GRACE_MS) {
                    remove(p.id)
                } else {
                    retry = true
                }
                "expired", "failed", "abandoned" -> {
                    remove(p.id); notSent(p.session, "it could not be delivered in time")
                }
                // Unknown or missing state: hand the message off again.
                else -> {
                    // This also covers ids missing from the returned map (state null). The entry
                    // is cleared so the hand-off loop below sends it again in this same pass.
                    markUnaccepted(p.id)
                    retry = true
                }
            }
        }

        // Hand off unaccepted entries oldest first. After a failed hand-off the
        // rest of that session's messages wait for the next pass.
        val busy = HashSet<String>()
        for (p in load().filter { it.acceptedAt == null }.sortedBy { it.createdAt }) {
            // A failed hand-off earlier in this pass blocks the session's later messages, so they
            // never overtake it. Retry stays set so the drain runs again.
            if (p.session in busy) { retry = true; continue }
            try {
                val r = api.chatSendQueued(
                    p.session, p.text, p.generation, p.id,
                    System.currentTimeMillis() - p.createdAt, sendWindowMs, retryDelayMs,
                )
                // Not queued by the relay: removed without telling the user.
                if (!r.queued) { remove(p.id); continue }
                when (r.state) {
                    "expired", "abandoned", "failed" -> { remove(p.id); notSent(p.session, "it could not be delivered in time") }
                    else -> markAccepted(p.id)
                }
            } catch (e: ApiException) {
                // Any 4xx other than 401, 408 and 429 is final: the message is dropped and the
                // user told. Those three, 5xx and other failures keep it for another pass.
                if (e.status in 400..499 && e.status != 401 && e.status != 408 && e.status != 429) {
                    remove(p.id)
                    notSent(p.session, if (e.status == 409 || e.status == 410) "that session was relaunched" else "HTTP ${e.status}")
                } else {
                    markError(p.id, "Waiting to send…")
                    busy.add(p.session)
                    retry = true
                }
            } catch (e: Exception) {
                markError(p.id, "Waiting for connection…")
                busy.add(p.session)
                retry = true
            }
        }
        // Accepted entries still awaiting confirmation keep the drain alive.
        if (load().any { it.acceptedAt != null }) retry = true
        retry
    }

    /** Error text marking entries that are dropped without a retry. */
    private const val NOT_DELIVERED = "Not delivered"
}
