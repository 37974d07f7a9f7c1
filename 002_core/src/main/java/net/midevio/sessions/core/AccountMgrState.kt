package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Snapshot of the account manager: known accounts, login URL, healer gate and current model.
 */
@Serializable
data class AccountMgrState(
    val accounts: List<AccountSummary> = emptyList(),
    val loginUrl: String? = null,
    val healerGate: HealerGate? = null,
    val currentModel: String? = null,
)
