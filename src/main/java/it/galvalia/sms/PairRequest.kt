/*
 * Serializable pairing request that carries a code, the device details and its list of SIMs.
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(
    val code: String,
    val device: DeviceInfo,
    val sims: List<SimInfo>,
)
