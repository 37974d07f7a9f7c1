package net.midevio.sessions.core

// The signing card's four server steps, as SigningCard calls them; each posts through the
// SessionsApi calls in SignRequests.kt.

/** The signer keys Sessions already holds for this account. */
suspend fun signerKeys(api: SessionsApi): List<SignerKey> = api.signers()

/** Enrols a YubiKey: the Amber-certified enrolment event and the key's proof over its id. */
suspend fun answerChallenge(api: SessionsApi, certificate: String, proof: ByteArray) {
    api.enrolSigner(certificate, proof)
}

/** Submits the Amber-signed statement event for [r]; returns the request as the server now has it. */
suspend fun submitSigned(api: SessionsApi, r: SignRequest, signedEvent: String): SignRequest =
    api.signWithAmber(r.id, signedEvent)

/** Submits a YubiKey's DER signature over request [requestId]'s digest, with the key's public key. */
suspend fun submitYubiKeySignature(api: SessionsApi, requestId: String, pubkeyHex: String, der: ByteArray): SignRequest =
    api.signWithYubiKey(requestId, pubkeyHex, der)
