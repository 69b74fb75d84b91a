/*
 * Serializable wrapper for a batch of inbound SMS; messages has no default, so decoding requires
 * it.
 */
package it.galvalia.sms

import kotlinx.serialization.Serializable

@Serializable
data class InboundRequest(val messages: List<InboundSms>)
