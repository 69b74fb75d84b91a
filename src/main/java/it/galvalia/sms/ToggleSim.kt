package it.galvalia.sms

import android.content.Context

/** Enables or disables the SIM in [slot] on the server. */
suspend fun toggleSim(ctx: Context, slot: Int, enabled: Boolean): SimsResponse {
    // Throws NullPointerException when no base URL is stored.
    val api = Api(Store.baseUrl(ctx)!!, Store.token(ctx))
    return api.setSim(slot, enabled)
}
