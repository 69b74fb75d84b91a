package it.galvalia.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.time.Instant
import java.util.UUID

/** SMS ricevuti: le parti di ogni mittente diventano un InboundSms, che il prossimo ciclo inoltra. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (Store.inboundMode(ctx) == "off") return
        val slot = Phone.slotFromIntent(ctx, intent.extras)
        Telephony.Sms.Intents.getMessagesFromIntent(intent).groupBy { it.originatingAddress.orEmpty() }
            .forEach { (from, parts) ->
                Store.addInbound(ctx, InboundSms(UUID.randomUUID().toString(), from,
                    parts.joinToString("") { it.messageBody.orEmpty() },
                    Instant.ofEpochMilli(parts[0].timestampMillis).toString(), slot))
            }
    }
}
