package net.midevio.sessions.core

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import net.midevio.kit.core.ApiException

/** Lenient JSON: unknown keys are ignored and nulls are not written out. */
@OptIn(ExperimentalSerializationApi::class)
val json = Json {
    ignoreUnknownKeys = true
    // Null properties are left out when encoding, and a missing nullable key decodes as null.
    explicitNulls = false
}

const val EMPTY_TRANSCRIPT = "empty transcript"

/** 404: the session no longer exists. */
fun ApiException.isSessionGone(): Boolean = status == 404

/** 409 whose message carries "not_running". */
fun ApiException.isNotRunning(): Boolean =
    status == 409 && (this.message ?: "").contains("\"not_running\"")

/** 422 whose message mentions both unusable audio and an empty transcript. */
fun isNothingHeardLaunch(e: ApiException): Boolean =
    e.status == 422 &&
        (e.message ?: "").contains("unusable audio") &&
        (e.message ?: "").contains(EMPTY_TRANSCRIPT)
