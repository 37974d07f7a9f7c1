package net.midevio.sessions.desktop

import java.io.File
import java.io.IOException

/**
 * Finds the `age-plugin-yubikey` binary by checking a fixed list of
 * install locations instead of relying on the PATH.
 */
object AgePluginBinary {

    /**
     * The same file name is looked up in every candidate directory, including next to the app's
     * own binary.
     */
    private const val NAME = "age-plugin-yubikey"

    /** In lookup order. */
    fun candidates(home: String = System.getProperty("user.home")): List<File> = listOfNotNull(
        // Explicit override always comes first.
        System.getenv("SEQ1_AGE_PLUGIN_YUBIKEY")?.let(::File),
        // A sibling of our own binary, as recorded by jpackage.
        System.getProperty("jpackage.app-path")?.let { File(it).parentFile?.resolve(NAME) },
        File("/opt/homebrew/bin/$NAME"),
        File("/usr/local/bin/$NAME"),
        File("$home/.cargo/bin/$NAME"),
        File("$home/.local/bin/$NAME"),
    )

    /** First candidate that is executable, or null. */
    val file: File?
        get() = candidates()
            .firstOrNull { it.canExecute() }

    /** Starts the plugin speaking the identity-v1 protocol. */
    fun start(): Process {
        // ProcessBuilder.start also throws IOException, so callers handle a missing binary and a
        // failed launch the same way.
        val f = file ?: throw IOException(
            "it is not on this Mac. In Terminal: brew install age-plugin-yubikey"
        )
        // stderr is discarded, so it never has to be drained.
        return ProcessBuilder(f.path, "--age-plugin=identity-v1")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
