package it.galvalia.sms

import kotlinx.serialization.Serializable

/** Serialized as {"updates": [...]}. */
@Serializable
data class StatusRequest(val updates: List<StatusUpdate>)
