package net.midevio.sessions.desktop

import net.midevio.sessions.app.recover.InstallerCopy
import java.io.File

/**
 * macOS enumerator for the installer's recovery destination picker.
 *
 * Lists **removable, user-attached** volumes via `diskutil` (a fixed `/usr/sbin` path and a
 * bounded `waitFor`) and maps each to the [InstallerCopy.Volume] the [InstallerCopy] recovery
 * flow works with. Internal, virtual and read-only volumes are filtered out.
 */
object MacInstallerVolumes : InstallerCopy.Host {
    /** The volumes root, injectable so a test can stub the live enumeration ([internal]). */
    internal var volumesDir: () -> File = { File("/Volumes") }

    /**
     * Runs a fixed `diskutil` [cmd], returning `(exitCode, stdout)` — the seam tests stub with
     * canned `info` plists. A command still running after 20 s is killed and reported as exit
     * code `-1`; it is never 0, so volume() skips the mount.
     */
    internal var run: (List<String>) -> Pair<Int, String> = { cmd -> runFinite(cmd, 20) }

    /**
     * The *safe* recovery destinations: removable, user-attached, writable volumes. Each
     * non-hidden directory under `/Volumes` is probed via `diskutil info`. If `/Volumes` can't be
     * read the result is empty. Deduped by volume UUID so a volume seen more than once counts once.
     */
    override fun volumes(): List<InstallerCopy.Volume> =
        volumesDir()
            .listFiles { f -> f.isDirectory && !f.name.startsWith(".") }
            .orEmpty()
            .mapNotNull { volume(it) }
            .distinctBy { it.uuid }

    /** Resolves one mounted [mount] to a [InstallerCopy.Volume], or `null` if `diskutil` fails
     * or the volume doesn't pass [fromInfo]. */
    internal fun volume(mount: File): InstallerCopy.Volume? {
        // A nonzero exit, including the -1 timeout, excludes this mount.
        val (code, out) = run(listOf("/usr/sbin/diskutil", "info", "-plist", mount.path))
        if (code != 0) return null
        return fromInfo(MacStickWriter.plist(out), mount)
    }

    /** The pure per-volume eligibility predicate + mapping over a parsed `diskutil info` plist.
     * Returns `null` unless the volume is external, not virtual/unknown, writable and has a UUID. */
    internal fun fromInfo(
        info: Map<String, Any?>,
        mount: File,
    ): InstallerCopy.Volume? {
        // Only an explicit false passes. A missing or non-boolean "Internal" rejects the volume.
        if (info["Internal"] != false) return null
        if (info["VirtualOrPhysical"] == "Virtual" || info["VirtualOrPhysical"] == "Unknown") return null
        // Likewise, only an explicit true counts as writable.
        if (info["WritableVolume"] != true) return null
        // The UUID is the dedupe key in volumes(), so a blank one excludes the volume.
        val uuid = (info["VolumeUUID"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        // A blank or absent VolumeName falls back to the mount directory's name.
        val name = (info["VolumeName"] as? String)?.takeIf { it.isNotBlank() } ?: mount.name
        // freeBytes is read live from the mount. It is 0 when the path doesn't name a partition.
        return InstallerCopy.Volume(
            uuid = uuid,
            name = name,
            mount = mount,
            writable = true,
            freeBytes = mount.usableSpace,
        )
    }
}
