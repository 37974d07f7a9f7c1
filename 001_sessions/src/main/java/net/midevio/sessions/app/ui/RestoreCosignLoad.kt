package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi

// Loads the co-sign request into the phase state.
internal suspend fun restoreCosignLoad(
    phase: MutableState<CosignPhase>, api: SessionsApi, app: AppHost) =
    load(phase, api, app)
