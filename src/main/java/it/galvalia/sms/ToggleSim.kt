package it.galvalia.sms

import android.content.Context

/** Enables or disables the SIM in [slot] on the server. */
suspend fun toggleSim(ctx: Context, slot: Int, enabled: Boolean): SimsResponse {
    // Throws NullPointerException when no base URL is stored.
    return Api(Store.baseUrl(ctx)!!, Store.token(ctx)).setSim(slot, enabled)
}
