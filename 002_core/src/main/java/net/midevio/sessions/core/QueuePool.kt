/*
 * Carries one pool's counts, round timing and systems as a serializable record.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys; timestamps remain raw strings.
 */
@Serializable
data class QueuePool(
    val pool: String = "",
    val round_minutes: Int = 0,
    val burst_slots: Int = 0,
    val last_round_at: String? = null,
    val next_round_at: String? = null,
    val running: Int = 0,
    val ready: Int = 0,
    val parked: Int = 0,
    val oldest_ready_at: String? = null,
    val systems: List<String> = emptyList(),
)
