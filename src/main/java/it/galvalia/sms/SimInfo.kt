/*
 * Holds one SIM slot's subscription, carrier, number, readiness, state and signal as a
 * serializable record.
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

/**
 * Number, ready, state and signal have defaults, so decoding accepts input that omits them.
 */
@Serializable
data class SimInfo(
    val slot: Int,
    val subscription_id: Int?,
    val carrier: String?,
    val number: String? = null,
    val ready: Boolean = true,
    val state: String = "ok",
    val signal: Int? = null,
)
