package it.galvalia.sms

import kotlinx.serialization.Serializable

/**
 * A single inbound SMS message.
 */
@Serializable
data class InboundSms(
    val id: String,
    val from: String,
    val text: String,
    val received_at: String,
    val sim_slot: Int? = null,
)
