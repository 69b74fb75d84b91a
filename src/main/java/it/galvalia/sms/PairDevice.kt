package it.galvalia.sms

import android.content.Context

/**
 * Claims [code] against [baseUrl], sending the device info and the SIMs
 * of this phone.
 */
suspend fun pairDevice(
    baseUrl: String,
    code: String,
    ctx: Context,
): PairResponse = Api(baseUrl).pair(
    PairRequest(
        code,
        Phone.deviceInfo(),
        Phone.sims(ctx),
    ),
)
