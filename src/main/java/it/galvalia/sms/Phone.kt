/*
 * Reports device, SIM, battery and permission state, and sends a job's text as SMS. sims pairs
 * each active subscription with a per-subscription TelephonyManager to build a state string,
 * signal level and number. A missing permission or system service gives an empty list or null
 * rather than an error. send picks an SmsManager for the job's subscription and splits the text.
 * It attaches result broadcasts for SmsResultReceiver and records failures through Store as
 * pending status updates.
 */
package it.galvalia.sms

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.ServiceState
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.time.Instant

object Phone {
    fun deviceInfo(): DeviceInfo = DeviceInfo(
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        android_version = Build.VERSION.RELEASE,
        app_version = "0.3.1",
    )

    fun has(ctx: Context, perm: String) =
        ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns one entry per active subscription, sorted by slot. The list is empty without
     * READ_PHONE_STATE or a SubscriptionManager. ready is true only when the state is "ok".
     */
    fun sims(ctx: Context): List<SimInfo> {
        if (!has(ctx, Manifest.permission.READ_PHONE_STATE)) return emptyList()
        val sm = ctx.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        // Airplane mode overrides every other check, so a ready SIM in airplane mode reports
        // "airplane" with ready false.
        val airplane = Settings.Global.getInt(
            ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0
        ) == 1
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        return (sm.activeSubscriptionInfoList ?: emptyList()).map { sub ->
            val t = tm?.createForSubscriptionId(sub.subscriptionId)
            val simState = simState(t, airplane)
            SimInfo(
                slot = sub.simSlotIndex,
                subscription_id = sub.subscriptionId,
                carrier = sub.carrierName?.toString(),
                number = simNumber(ctx, sm, sub.subscriptionId, sub.number),
                ready = simState == "ok",
                state = simState,
                signal = signal(t),
            )
        }.sortedBy { it.slot }
    }

    private fun simState(t: TelephonyManager?, airplane: Boolean): String = when {
        airplane -> "airplane"
        t == null -> "ok"
        t.simState != TelephonyManager.SIM_STATE_READY -> "not_ready"
        else -> {
            // When the service-state API gives no answer, a non-empty network operator string
            // counts as being in service.
            val inService = serviceState(t) ?: !t.networkOperator.isNullOrEmpty()
            if (inService) "ok" else "no_service"
        }
    }

    // true/false only when the API answers; null = use the
    // network-operator fallback
    private fun serviceState(t: TelephonyManager): Boolean? {
        // The overload with a location flag is only called from S onward. Earlier versions and
        // thrown exceptions return null, but a null ServiceState compares unequal and yields
        // false, not the fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return runCatching {
            t.getServiceState(TelephonyManager.INCLUDE_LOCATION_DATA_NONE)?.state == ServiceState.STATE_IN_SERVICE
        }.getOrNull()
    }

    /**
     * The level is read only from P onward and clamped to 0..4. A null manager or any exception
     * gives null.
     */
    private fun signal(t: TelephonyManager?): Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        runCatching { t?.signalStrength?.level }.getOrNull()?.coerceIn(0, 4)
    else null

    private fun simNumber(ctx: Context, sm: SubscriptionManager, subId: Int, legacy: String?): String? {
        // From TIRAMISU, with READ_PHONE_NUMBERS granted, the number comes from getPhoneNumber;
        // otherwise the number carried on the SubscriptionInfo is used. Blank results become null.
        val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            has(ctx, Manifest.permission.READ_PHONE_NUMBERS)
        ) {
            runCatching { sm.getPhoneNumber(subId) }.getOrNull()
        } else {
            legacy
        }
        return n?.ifBlank { null }
    }

    // Best-effort: which SIM slot the intent's extras point to. Vendor extras
    // vary; absence yields null.
    fun slotFromIntent(ctx: Context, extras: Bundle?): Int? {
        extras ?: return null
        // Keys are tried in order, and the first non-negative value wins; -1 is the default that
        // marks a missing key.
        for (k in listOf("android.telephony.extra.SLOT_INDEX", "slot", "simSlot", "slot_id", "slotIdx")) {
            extras.getInt(k, -1).takeIf { it >= 0 }?.let { return it }
        }
        // With no slot key present, a subscription id is mapped to its slot through the active
        // subscription, which needs READ_PHONE_STATE.
        val subId = listOf("android.telephony.extra.SUBSCRIPTION_INDEX", "subscription", "sub_id")
            .firstNotNullOfOrNull { k -> extras.getInt(k, -1).takeIf { it >= 0 } } ?: return null
        if (!has(ctx, Manifest.permission.READ_PHONE_STATE)) return null
        return ctx.getSystemService(SubscriptionManager::class.java)
            ?.getActiveSubscriptionInfo(subId)?.simSlotIndex
    }

    fun battery(ctx: Context): Int? {
        val bm = ctx.getSystemService(BatteryManager::class.java) ?: return null
        // Capacity values outside 0..100 are reported as null.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }
    }

    private fun smsManager(ctx: Context, subscriptionId: Int?): SmsManager {
        val base = ctx.getSystemService(SmsManager::class.java)
        // With no subscription the default manager is used; below Android S SmsManager is no
        // system service, so the static default and per-subscription factories are needed.
        return when {
            subscriptionId == null -> base ?: SmsManager.getDefault()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> base!!.createForSubscriptionId(subscriptionId)
            else -> SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
    }

    private fun resultIntent(ctx: Context, action: String, job: Job): PendingIntent {
        val intent = Intent(ctx, SmsResultReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("smsgw://$action/${job.id}"))
            .putExtra("id", job.id)
        return PendingIntent.getBroadcast(
            ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Missing permission or any exception is queued as a failed StatusUpdate. On a successful
     * handoff only "sending" is logged, and the final status is left to the result broadcasts.
     */
    fun send(ctx: Context, job: Job) {
        if (!has(ctx, Manifest.permission.SEND_SMS)) {
            Store.addPending(ctx, StatusUpdate(job.id, "failed", "no_permission", Instant.now().toString()))
            return
        }
        try {
            val sm = smsManager(ctx, job.subscription_id)
            val parts = sm.divideMessage(job.text)
            // Only the last part carries an intent, so each job gets one SENT and one DELIVERED
            // broadcast; three parts give [null, null, intent].
            val sent = ArrayList<PendingIntent?>(parts.size).apply {
                repeat(parts.size) { add(null) }
                this[parts.size - 1] = resultIntent(ctx, "it.galvalia.sms.SENT", job)
            }
            val delivered = ArrayList<PendingIntent?>(parts.size).apply {
                repeat(parts.size) { add(null) }
                this[parts.size - 1] = resultIntent(ctx, "it.galvalia.sms.DELIVERED", job)
            }
            sm.sendMultipartTextMessage(job.to, null, parts, sent, delivered)
            Store.log(ctx, job.id, job.to, "sending")
        } catch (e: Exception) {
            Store.addPending(ctx, StatusUpdate(job.id, "failed", "send_exception", Instant.now().toString()))
            Store.log(ctx, job.id, job.to, "failed")
        }
    }
}
