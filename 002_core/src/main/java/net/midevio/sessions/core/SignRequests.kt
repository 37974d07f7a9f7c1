package net.midevio.sessions.core

import java.util.Base64
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.AuthedHttp

/** Signing requests, and an Amber-produced signed event coming back. */
suspend fun SessionsApi.signRequests(): List<SignRequest> =
    json.decodeFromString<SignRequestsResponse>(request("GET", "/api/sign/requests")).requests

suspend fun SessionsApi.signRequest(id: String): SignRequest =
    json.decodeFromString<SignRequestResponse>(request("GET", "/api/sign/requests/$id")).request

suspend fun SessionsApi.signWithAmber(id: String, signedEvent: String): SignRequest {
    val body = buildJsonObject {
        put("signer", "amber")
        // The signed event goes in as a JSON string value, so its own JSON is escaped rather than
        // nested.
        put("event", signedEvent)
    }
    return json.decodeFromString<SignRequestResponse>(
        request("POST", "/api/sign/requests/$id/sign", body),
    ).request
}

// ── YubiKey path ────────────────────────────────────────────────────────────
// The DER signature is sent base64-encoded together with the signer's pubkey.

suspend fun SessionsApi.signWithYubiKey(id: String, pubkeyHex: String, der: ByteArray): SignRequest {
    val body = buildJsonObject {
        put("signer", "yubikey")
        put("pubkey", pubkeyHex)
        put("signature_der_b64", SignStatement.b64(der))
    }
    return json.decodeFromString<SignRequestResponse>(
        request("POST", "/api/sign/requests/$id/sign", body),
    ).request
}

// ── Signer enrolment ────────────────────────────────────────────────────────

suspend fun SessionsApi.signers(): List<SignerKey> =
    json.decodeFromString<SignersResponse>(request("GET", "/api/sign/signers")).signers

/** Enrol a signer from its certificate and a DER-encoded proof. */
suspend fun SessionsApi.enrolSigner(certificate: String, proofDer: ByteArray): JsonObject {
    val body = buildJsonObject {
        put("certificate", certificate)
        put("proof_der_b64", SignStatement.b64(proofDer))
    }
    // The reply is returned untyped. The cast throws ClassCastException if the body parses to
    // anything but a JSON object, such as an array.
    return json.parseToJsonElement(request("POST", "/api/sign/signers", body)) as JsonObject
}

// ── age / age-plugin-yubikey path ───────────────────────────────────────────

/** The age ciphertext attached to the request, decoded from base64. */
suspend fun SessionsApi.signCiphertext(id: String): ByteArray =
    Base64.getDecoder().decode(
        json.decodeFromString<CiphertextResponse>(
            request("GET", "/api/sign/requests/$id/ciphertext"),
        ).ciphertext_b64,
    )

/** Report that the plugin opened the ciphertext, with the plaintext's SHA-256
 *  and, when known, the serial and device. */
suspend fun SessionsApi.reportOpened(
    id: String, plaintextSha256: String, serial: Long?, device: String? = null,
): SignRequest {
    val body = buildJsonObject {
        // All three signing paths post to the same endpoint, and the signer field tells them
        // apart.
        put("signer", "yubikey-age")
        put("plaintext_sha256", plaintextSha256)
        // Absent serial and device are left out of the body entirely, not sent as JSON null.
        if (serial != null) put("serial", serial)
        if (device != null) put("device", device)
    }
    // The reply carries the request as updated by this report.
    return json.decodeFromString<SignRequestResponse>(
        request("POST", "/api/sign/requests/$id/sign", body),
    ).request
}
