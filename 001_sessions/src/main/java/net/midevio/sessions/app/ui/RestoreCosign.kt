/*
 * Checks a pending co-sign request against a downloaded manifest and builds the Ready phase from
 * it. check first compares the manifest's SHA-256 with the request, then verifies the manifest's
 * Ed25519 signature, and then requires a complete manifest that names the same image hash. Each
 * failed step throws IllegalStateException with a message for the user.
 */
package net.midevio.sessions.app.ui

import java.security.MessageDigest
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import net.midevio.kit.core.Ed25519

object RestoreCosign {
    /**
     * Lowercase hex with two digits per byte, so the comparison with manifest_sha256 is
     * case-sensitive.
     */
    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b)
            .joinToString("") { "%02x".format(it) }

    fun baseFor(pending: JsonObject): String {
        val arch = pending["arch"]?.jsonPrimitive?.contentOrNull
        val url = pending["manifest_url"]?.jsonPrimitive?.contentOrNull
        // An "arm64" arch wins. With no arch, the manifest URL prefix decides. Any other arch
        // value gets the default base.
        return if (arch == "arm64" || (arch == null &&
                url?.startsWith("https://media.vendor.example/dr/restore-image-arm64/") == true))
            "https://media.vendor.example/dr/restore-image-arm64/"
        else "https://media.vendor.example/dr/restore-image/"
    }

    internal fun check(
        pending: JsonObject,
        manifest: ByteArray,
        manifestSig: ByteArray,
        pubkey: String?,
        key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
    ): CosignPhase.Ready {
        fun s(k: String) = pending[k]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalStateException("The co-sign request has no $k.")

        val want = s("manifest_sha256")
        if (sha256(manifest) != want)
            throw IllegalStateException("The manifest on media.vendor.example is not the one the box asks you to sign. Do not co-sign.")

        // Bad base64 or an exception in verify counts as a failed signature.
        val sigOk = runCatching {
            Ed25519.verify(
                Base64.getDecoder().decode(key), manifest,
                Base64.getDecoder().decode(String(manifestSig, Charsets.US_ASCII).trim()))
        }.getOrDefault(false)
        if (!sigOk)
            throw IllegalStateException("The box signature on this manifest does not verify. Do not co-sign.")

        // A manifest that is not a JSON object throws ClassCastException here.
        val m = Json.parseToJsonElement(String(manifest, Charsets.UTF_8)) as JsonObject
        if (m["complete"]?.jsonPrimitive?.booleanOrNull != true)
            throw IllegalStateException("This image is incomplete. Do not co-sign.")
        if (m["image_sha256"]?.jsonPrimitive?.contentOrNull != s("image_sha256"))
            throw IllegalStateException("The manifest names a different image. Do not co-sign.")

        val event = pending["unsigned_event"] as? JsonObject
            ?: throw IllegalStateException("The co-sign request has no event.")
        // A null or blank pubkey leaves the event as it is. Otherwise the given pubkey replaces
        // any pubkey the event already has.
        val unsigned = (if (pubkey.isNullOrBlank()) event
            else JsonObject(event + ("pubkey" to JsonPrimitive(pubkey)))).toString()

        return CosignPhase.Ready(
            version = s("version"),
            manifestSha = want,
            imageSha = s("image_sha256"),
            unsigned = unsigned,
            manifest = manifest,
            arm64 = baseFor(pending) == "https://media.vendor.example/dr/restore-image-arm64/",
        )
    }
}
