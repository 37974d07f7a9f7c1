// Stand-in for the kit's TokenStore (net.midevio.kit.desktop), written from its caller: desktop/DesktopHost.kt
// (`TokenStore()`, read(), write(State(pubkey, token, pairing, signInKind)), update { it.copy(token = …) }, clear()).
package net.midevio.kit.desktop

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.midevio.kit.core.Nip46Pairing
import net.midevio.kit.core.SessionToken

/**
 * The signed-in identity, kept as JSON in `session.json` in [DesktopPaths.home], readable by the
 * user only. Reads and writes are serialised; a write replaces the file whole.
 */
class TokenStore {
    private val file: File get() = File(DesktopPaths.home, "session.json")

    /** Who is signed in ([pubkey]), the server session ([token]), the NIP-46 [pairing] and how the sign-in was made. */
    @Serializable
    data class State(
        val pubkey: String? = null,
        val token: SessionToken? = null,
        val pairing: Nip46Pairing? = null,
        val signInKind: String? = null,
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The stored state; an empty [State] when nothing is stored or the file is unreadable. */
    @Synchronized
    fun read(): State =
        runCatching { json.decodeFromString(State.serializer(), file.readText()) }.getOrNull() ?: State()

    /** Replaces the stored state. */
    @Synchronized
    fun write(state: State) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(State.serializer(), state))
        tmp.setReadable(false, false); tmp.setReadable(true, true)
        tmp.setWritable(false, false); tmp.setWritable(true, true)
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    /** Reads, changes and writes the state in one step. */
    @Synchronized
    fun update(change: (State) -> State) = write(change(read()))

    /** Forgets the identity. */
    @Synchronized
    fun clear() {
        file.delete()
    }
}
