package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SignRequest

/** Fetch the ciphertext bytes for a signing request by the request's id. */
internal suspend fun fetchCiphertext(fetch: CtFetcher, r: SignRequest): ByteArray = fetch(r.id)
