/*
 * Serializable status change for an id; error_code may be omitted, defaulting to null.
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

@Serializable
data class StatusUpdate(
    val id: String,
    val status: String,
    val error_code: String? = null,
    val at: String,
)
