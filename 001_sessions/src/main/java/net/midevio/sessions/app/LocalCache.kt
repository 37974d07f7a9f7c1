package net.midevio.sessions.app

import java.io.File

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.StateFrame

/**
 * Local cache: the last state frame plus per-session chat histories, reactions, identities
 * and the last terminal screen. Writes go through a temp file and are best-effort.
 */
class LocalCache(filesDir: File) {
    private val dir = File(filesDir, "cache").also { it.mkdirs() }
    private val json = Json { ignoreUnknownKeys = true }

    private var lastStateKey: String? = null

    init {
        // Drop 'chat-' / 'term-' files that lack the '~' separator (older naming).
        // Keep our current '~'-separated files.
        runCatching {
            dir.listFiles()?.forEach { f ->
                if ((f.name.startsWith("chat-") || f.name.startsWith("term-")) && !f.name.contains(SEP)) f.delete()
            }
        }
    }

    /**
     * Anything outside [A-Za-z0-9_-] becomes '_', so a '~' in a name can never collide with SEP.
     * For example, "a.b~c" becomes "a_b_c".
     */
    private fun safe(name: String) = name.replace(Regex("[^A-Za-z0-9_-]"), "_")
    // Keyed by session NAME + instance id, so a replaced/respawned session starts fresh
    // instead of inheriting the old instance's chat or screen.
    private fun chatFile(session: String, instance: String) =
        File(dir, "chat-${safe(session)}${SEP}${safe(instance)}.json")
    private fun termFile(session: String, instance: String) =
        File(dir, "term-${safe(session)}${SEP}${safe(instance)}.txt")

    private fun write(file: File, text: String) {
        // Writing to the temp file first means a failed write leaves the previous file in place
        // instead of a truncated one.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        tmp.moveOver(file)
    }

    fun loadState(): StateFrame? = runCatching {
        json.decodeFromString(StateFrame.serializer(), File(dir, "state.json").readText())
    }.getOrNull()

    fun saveState(frame: StateFrame) {
        // Skip the disk write when the content, ignoring the timestamp, is unchanged.
        val key = json.encodeToString(StateFrame.serializer(), frame.copy(ts = 0L))
        if (key == lastStateKey) return
        // The key is recorded before writing, so a failed write of the same content is not
        // retried.
        lastStateKey = key
        runCatching { write(File(dir, "state.json"), json.encodeToString(StateFrame.serializer(), frame)) }
        prune(frame)
    }

    /**
     * Drop cached chat/react/term files for sessions that have been replaced (same name,
     * new instance) and for sessions missing from the live [frame] whose files are older
     * than a day.
     */
    fun prune(frame: StateFrame, now: Long = System.currentTimeMillis()) {
        // With no live sessions, nothing is pruned, not even day-old files.
        if (frame.sessions.isEmpty()) return
        // Keys use the sanitized names to match file names. If two sessions share a name, the
        // later one's instance wins.
        val live = frame.sessions.associate { safe(it.name) to safe(it.instanceId) }
        runCatching {
            dir.listFiles()?.forEach { f ->
                val (name, inst) = parse(f.name) ?: return@forEach
                val current = live[name]
                // A name still live with another instance is stale at once. A name that is absent
                // is stale only after DAY_MS.
                val stale = (current != null && current != inst) ||
                    (current == null && now - f.lastModified() > DAY_MS)
                if (stale) f.delete()
            }
        }
    }

    /** Reverse of the chat/react/term file names -> (sessionName, instanceId), or null. */
    private fun parse(file: String): Pair<String, String>? {
        val stem = when {
            file.startsWith("chat-") && file.endsWith(".json") -> file.removePrefix("chat-").removeSuffix(".json")
            file.startsWith("react-") && file.endsWith(".json") -> file.removePrefix("react-").removeSuffix(".json")
            file.startsWith("term-") && file.endsWith(".txt") -> file.removePrefix("term-").removeSuffix(".txt")
            else -> return null
        }
        // safe() leaves SEP only between session and instance, so the last '~' is the split point.
        // An index of 0 means an empty session part, which yields null.
        val i = stem.lastIndexOf(SEP)
        return if (i <= 0) null else stem.substring(0, i) to stem.substring(i + 1)
    }

    fun loadChat(session: String, instance: String): List<ChatMessage> = runCatching {
        json.decodeFromString(ListSerializer(ChatMessage.serializer()), chatFile(session, instance).readText())
    }.getOrDefault(emptyList())

    fun saveChat(session: String, instance: String, messages: List<ChatMessage>) {
        // Only the newest 300 messages are kept.
        runCatching { write(chatFile(session, instance),
            json.encodeToString(ListSerializer(ChatMessage.serializer()), messages.takeLast(300))) }
    }

    // The current (instance, generation) per session NAME; written only when changed.
    fun loadIdentity(session: String): Pair<String, Long?>? = runCatching {
        val o = json.parseToJsonElement(File(dir, "ident-${safe(session)}.json").readText()) as JsonObject
        // A missing or non-numeric generation gives null. Saving null writes JSON null, whose
        // content "null" parses back to null.
        val gen = (o["generation"] as? JsonPrimitive)?.content?.toLongOrNull()
        (o["instance"] as JsonPrimitive).content to gen
    }.getOrNull()

    fun saveIdentity(session: String, instance: String, generation: Long?) {
        runCatching {
            val f = File(dir, "ident-${safe(session)}.json")
            // Avoid rewriting an unchanged file.
            val body = buildJsonObject {
                put("instance", JsonPrimitive(instance))
                put("generation", JsonPrimitive(generation))
            }.toString()
            if (!f.exists() || f.readText() != body) write(f, body)
        }
    }

    // Reactions per session instance, stored as a map of string lists.
    private val reactionsSerializer: KSerializer<Map<String, List<String>>> =
        MapSerializer(String.serializer(), ListSerializer(String.serializer()))
    fun loadReactions(session: String, instance: String): Map<String, List<String>> = runCatching {
        json.decodeFromString(reactionsSerializer,
            File(dir, "react-${safe(session)}${SEP}${safe(instance)}.json").readText())
    }.getOrDefault(emptyMap())
    fun saveReactions(session: String, instance: String, reactions: Map<String, List<String>>) {
        runCatching { write(File(dir, "react-${safe(session)}${SEP}${safe(instance)}.json"),
            json.encodeToString(reactionsSerializer, reactions)) }
    }

    fun loadScreen(session: String, instance: String): String? = runCatching {
        termFile(session, instance).readText()
    }.getOrNull()

    fun saveScreen(session: String, instance: String, screen: String) {
        runCatching { write(termFile(session, instance), screen) }
    }

    // Persist the terminal screen at most once every 5 seconds per session instance.
    private val lastScreenSave = HashMap<String, Long>()
    fun saveScreenThrottled(session: String, instance: String, screen: String) {
        val now = System.currentTimeMillis()
        val k = "$session$SEP$instance"
        // A missing entry counts as 0, so the first call for each session instance always saves.
        if (now - (lastScreenSave[k] ?: 0L) < 5_000) return
        lastScreenSave[k] = now
        saveScreen(session, instance, screen)
    }

    companion object {
        const val SEP = "~"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val DAY_MS = 24L * 60 * 60 * 1000
    }
}

/**
 * Moves this temp file over [target]. Where the platform refuses to rename over an existing file,
 * the bytes are copied over it and the temp file is deleted.
 */
internal fun File.moveOver(target: File) {
    if (!renameTo(target)) {
        copyTo(target, overwrite = true)
        delete()
    }
}
