package it.galvalia.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant

/** Esito di invio e consegna chiesto da Phone.send: va in coda per il server e nel registro. */
class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        val (status, error) = when {
            intent.action == "it.galvalia.sms.DELIVERED" -> "delivered" to null
            resultCode == Activity.RESULT_OK -> "sent" to null
            else -> "failed" to "sms_error_$resultCode"
        }
        Store.addPending(ctx, StatusUpdate(id, status, error, Instant.now().toString()))
        Store.log(ctx, id, null, status)
    }
}
