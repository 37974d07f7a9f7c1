package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * View over the host-inspector's JSON (the `{host, host_key, inspection, blockers,
 * live_box}` document). Fields missing from the document fall back to defaults.
 */
data class NetInspection(val raw: JsonObject) {

    val host: String get() = str(raw["host"]?.jsonObject?.get("host")).orEmpty()
    val port: Int get() = raw["host"]?.jsonObject?.get("port")?.jsonPrimitive?.longOrNull?.toInt() ?: 22
    val user: String get() = str(raw["host"]?.jsonObject?.get("user")) ?: "root"

    val hostKey: String get() = str(raw["host_key"]?.jsonObject?.get("fingerprint")).orEmpty()
    val hostKeyType: String get() = str(raw["host_key"]?.jsonObject?.get("type")).orEmpty()

    private val inspection: JsonObject? get() = raw["inspection"] as? JsonObject

    val arch: String get() = str(inspection?.get("arch")).orEmpty()
    val uefi: Boolean get() = (inspection?.get("uefi") as? JsonPrimitive)?.booleanOrNull ?: false
    val hostname: String get() = str(inspection?.get("hostname")).orEmpty()

    /** Blocker strings from the `blockers` array; non-string entries are skipped. */
    val blockers: List<String> get() = (raw["blockers"] as? JsonArray)
        ?.mapNotNull { str(it) } ?: emptyList()

    /** Disk entries from `inspection.disks`; entries that aren't objects are skipped. */
    val disks: List<NetRestore.Disk> get() =
        (inspection?.get("disks") as? JsonArray)?.mapNotNull { d ->
            val o = d as? JsonObject ?: return@mapNotNull null
            NetRestore.Disk(
                path = str(o["path"]).orEmpty(),
                bytes = o["bytes"]?.jsonPrimitive?.longOrNull ?: 0L,
                model = str(o["model"]).orEmpty(),
                serial = str(o["serial"]).orEmpty(),
                mounted = (o["mounted"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        } ?: emptyList()

    /** The stick's public key, if the inspection reports one. */
    val stickPub: String? get() = str(inspection?.get("stick_pub"))

    val liveBox: Boolean get() = (raw["live_box"] as? JsonPrimitive)?.booleanOrNull ?: false
}
