/*
 * Serializable pairing reply; poll_interval_s falls back to 10 when the input omits that field.
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

@Serializable
data class PairResponse(
    val device_id: String,
    val account_name: String,
    val token: String,
    val poll_interval_s: Int = 10,
)
