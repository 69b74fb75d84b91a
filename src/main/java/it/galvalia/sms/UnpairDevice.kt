package it.galvalia.sms

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tears down a pairing: tell the server to forget us (best-effort), then stop
 * the service and wipe locally.
 */
suspend fun unpairDevice(ctx: Context, onUnpaired: () -> Unit) {
    withContext(Dispatchers.IO) {
        // Any failure, including no stored base URL, is swallowed so local teardown always runs.
        runCatching { Api(Store.baseUrl(ctx)!!, Store.token(ctx)).unpair() }
    }
    GatewayService.stop(ctx)
    Store.clear(ctx)
    onUnpaired()
}
