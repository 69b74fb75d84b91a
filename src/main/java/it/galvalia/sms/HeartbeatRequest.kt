package it.galvalia.sms

import kotlinx.serialization.Serializable

/** Battery level (null when unknown) and the SIMs the phone sees. */
@Serializable
data class HeartbeatRequest(
    val battery: Int?,
    val sims: List<SimInfo>,
)
