// Stand-in for the kit's FilePrefs (net.midevio.kit.desktop), written from its callers: desktop/DesktopHost.kt
// (`FilePrefs(name)` behind KitHost.prefs) and desktop/MacChrome.kt (`FilePrefs("mac")`, getBoolean/putBoolean).
package net.midevio.kit.desktop

import java.io.File
import java.util.Properties
import net.midevio.kit.ui.KeyValueStore

/**
 * A [KeyValueStore] kept as `prefs-<name>.properties` in [DesktopPaths.home], written whole on each
 * put. All FilePrefs of one name in the process share one map, so they never overwrite each other.
 */
class FilePrefs(private val name: String) : KeyValueStore {
    private val props: Properties = shared.getOrPut(name) { load() }

    override fun getString(key: String): String? = synchronized(props) { props.getProperty(key) }

    override fun putString(key: String, value: String) {
        synchronized(props) {
            props.setProperty(key, value)
            val file = file()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.outputStream().use { props.store(it, null) }
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }
    }

    private fun file() = File(DesktopPaths.home, "prefs-$name.properties")

    private fun load() = Properties().apply {
        runCatching { file().inputStream().use { load(it) } }
    }

    private companion object {
        val shared = java.util.concurrent.ConcurrentHashMap<String, Properties>()
    }
}
