/*
 * Serializable pairing of a slot number with its enabled flag; both fields are required.
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

@Serializable
data class SimToggle(
    val slot: Int,
    val enabled: Boolean,
)
