// Stand-in for the kit's CdsArchive (net.midevio.kit.desktop), written from its caller: desktop/Main.kt
// (`CdsArchive.prepare(SessionsMac.CDS_DIR, buildNumber = …)`, macOS only) and the archive path handed to
// MacUpdaterConfig in desktop/SessionsMac.kt (`<dir>/app.jsa`).
package net.midevio.kit.desktop

import java.io.File

/**
 * Keeps the JVM class-data-sharing archive (`app.jsa`) in [prepare]'s folder fit for the running
 * build. The launcher runs the JVM with `-XX:SharedArchiveFile=<dir>/app.jsa -XX:+AutoCreateSharedArchive`
 * (JDK 19+) or `-XX:ArchiveClassesAtExit`, which (re)writes the archive when it is missing; this only
 * makes the folder and drops an archive written by another build.
 */
object CdsArchive {
    /** Makes [dir]; deletes `app.jsa` when it was written for a build other than [buildNumber], and records [buildNumber]. */
    fun prepare(dir: File, buildNumber: String) {
        runCatching {
            dir.mkdirs()
            val stamp = File(dir, "build")
            if (stamp.takeIf { it.isFile }?.readText()?.trim() == buildNumber) return
            File(dir, "app.jsa").delete()
            stamp.writeText(buildNumber + "\n")
        }
    }
}
