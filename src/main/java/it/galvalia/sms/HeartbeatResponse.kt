/*
 * Serializable heartbeat reply; missing fields decode to a 10-second poll interval, "replies"
 * inbound mode and no SIMs.
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val poll_interval_s: Int = 10,
    val inbound_mode: String = "replies",
    val sims: List<SimState> = emptyList()
)
