// Stand-in for the kit's host contract (net.midevio.kit.ui: KitHost, Kit, KeyValueStore, AuthState, Haptic,
// Haptics), written from its callers: app/AppHost.kt (AppHost : KitHost), app/Platform.kt (Kit.install),
// desktop/DesktopHost.kt (the overrides), the prefs users (desktop/PlacementSaver.kt, app/ui/UiZoom.kt,
// app/recover/CrucialRunner.kt, desktop/MacChrome.kt …) and the Haptics callers in app/ui.
package net.midevio.kit.ui

import java.io.File
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/** What the kit needs from the platform it runs on. The app's AppHost extends it. */
interface KitHost {
    /** A debug (development/e2e) build. */
    val debug: Boolean
    /** Where the app keeps its files. */
    val storageDir: File
    /** A scope living as long as the process, for background work. */
    val appScope: CoroutineScope
    /** The app's shared HTTP client. */
    val http: OkHttpClient
    /** Name of this client in reports and logins, e.g. "macos". */
    val clientName: String
    /** OS, version, architecture and runtime, for reports. */
    val deviceDescription: String
    /** The running build's version, for reports. */
    val appVersion: String

    /** Plays a haptic of [kind]; a host without a vibration device decides what (if anything) to do. */
    fun haptic(kind: Haptic)
    fun copyToClipboard(text: String)
    /** Opens [url] in the system browser (or the app registered for its scheme). */
    fun openUrl(url: String)
    fun log(tag: String, message: String)
    /** The named preference store; the same [name] gives the same store. */
    fun prefs(name: String): KeyValueStore
    /** The window's size/state as text, for reports. */
    fun windowDescription(): String
    fun msSinceProcessStart(): Long
}

/** The kit's hold on its host; [install] it once at start, before any kit UI or reporter runs. */
object Kit {
    @Volatile
    private var current: KitHost? = null

    /** The installed host; throws if [install] has not run. */
    val host: KitHost
        get() = checkNotNull(current) { "Kit.install() not called" }

    /** The installed host, or null before [install]. */
    internal val hostOrNull: KitHost? get() = current

    fun install(host: KitHost) {
        current = host
    }
}

/**
 * A small persistent string map (one per [KitHost.prefs] name). Implementations provide [getString] and
 * [putString]; the typed accessors store their value as text through them.
 */
interface KeyValueStore {
    /** The stored value, or null when [key] has none. */
    fun getString(key: String): String?
    fun putString(key: String, value: String)

    fun getFloat(key: String, default: Float): Float = getString(key)?.toFloatOrNull() ?: default
    fun putFloat(key: String, value: Float) = putString(key, value.toString())
    fun getBoolean(key: String, default: Boolean): Boolean = getString(key)?.toBooleanStrictOrNull() ?: default
    fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())
}

/** Whether the app holds a session, and for whom. */
sealed interface AuthState {
    data object SignedOut : AuthState
    /** Signed in as [pubkey] (hex). */
    data class SignedIn(val pubkey: String) : AuthState
}

/** The kinds of haptic feedback the kit asks for. */
enum class Haptic { LIGHT, MEDIUM, HEAVY, SUCCESS, ERROR }

/** Haptic feedback, passed on to [KitHost.haptic]; nothing happens before [Kit.install]. */
object Haptics {
    fun light() = play(Haptic.LIGHT)
    fun medium() = play(Haptic.MEDIUM)
    fun heavy() = play(Haptic.HEAVY)
    fun success() = play(Haptic.SUCCESS)
    fun error() = play(Haptic.ERROR)

    private fun play(kind: Haptic) {
        Kit.hostOrNull?.haptic(kind)
    }
}
