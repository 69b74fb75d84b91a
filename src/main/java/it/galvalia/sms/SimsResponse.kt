package it.galvalia.sms

import kotlinx.serialization.Serializable

/** The server's full SIM list after a switch. */
@Serializable
data class SimsResponse(val sims: List<SimState>)
