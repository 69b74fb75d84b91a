/*
 * Serializable status record for one SIM slot.
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

/**
 * Only slot is required; absent fields decode to their defaults.
 */
@Serializable
data class SimState(
    val slot: Int,
    val enabled: Boolean = true,
    val ready: Boolean = true,
    val state: String = "ok",
    val number: String? = null,
    val daily_limit: Int? = null,
    val sent_today: Int = 0,
)
