/*
 * Serializable message carrying one integer, max, encoded by kotlinx.serialization under that
 * field name.
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

@Serializable
data class JobsRequest(
    val max: Int,
)
