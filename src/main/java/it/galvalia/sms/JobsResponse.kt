/*
 * Serializable list of Job items; when absent from input, poll_interval_s and inbound_mode decode
 * to 10 and "replies".
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

@Serializable
data class JobsResponse(
    val jobs: List<Job>,
    val poll_interval_s: Int = 10,
    val inbound_mode: String = "replies",
)
