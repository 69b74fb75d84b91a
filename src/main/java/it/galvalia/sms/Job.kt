package it.galvalia.sms

import kotlinx.serialization.Serializable

/**
 * An outbound SMS job.
 *
 * `sim_slot` and `subscription_id` are optional and default to null when missing.
 */
@Serializable
data class Job(
    val id: String,
    val to: String,
    val text: String,
    val sim_slot: Int? = null,
    val subscription_id: Int? = null,
)
