package it.galvalia.sms

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import it.galvalia.sms.stubs.GatewayServer
import it.galvalia.sms.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

class ServiceTest : HostedTest() {
    private val sms get() = shadowOf(ctx.getSystemService(SmsManager::class.java).createForSubscriptionId(Host.SUBSCRIPTION))

    /** Starts the service as the app does; its first cycle runs at once. */
    private fun cycle() {
        Host.stopServices()
        GatewayService.start(ctx)
        Host.runServices()
    }

    private fun receive(pdu: String) {
        val pdus = arrayOf(pdu.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        ctx.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus).putExtra("format", "3gpp").putExtra("slot", 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun cycleSendsTheServersJobsAndReportsHeartbeat() {
        pair()
        cycle()
        waitFor { sms.lastSentMultipartTextMessageParams != null }
        assertEquals("+393331234567", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals(listOf("Ciao"), sms.lastSentMultipartTextMessageParams.parts)
        assertEquals(Host.SUBSCRIPTION, server.heartbeats.single().sims.single().subscription_id)
        waitFor { GatewayService.state.value == "ok" }
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Astra SMS attivo", shown.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun sentResultEndsAsStatusUpdateOnServer() {
        pair()
        cycle()
        waitFor { sms.lastSentMultipartTextMessageParams != null }
        sms.lastSentMultipartTextMessageParams.sentIntents.last().send(ctx, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("job-1" to "sent"), Store.pending(ctx).map { it.id to it.status })
        assertEquals("•••567" to "sent", Store.recent(ctx).single().let { it.to to it.status })

        cycle()
        waitFor { Store.pending(ctx).isEmpty() }
        assertEquals("sent", server.statuses.single { it.id == "job-1" }.status)
    }

    @Test
    fun receivedSmsEndsOnServerUnlessInboundIsOff() {
        pair()
        receive(PDU)
        val sms = Store.inbound(ctx).single()
        assertEquals(Triple("+393331234567", "Ciao", 0), Triple(sms.from, sms.text, sms.sim_slot))
        cycle()
        waitFor { Store.inbound(ctx).isEmpty() }
        assertEquals(sms, server.inbound.single())

        Store.setInboundMode(ctx, "off")
        receive(PDU)
        assertTrue(Store.inbound(ctx).isEmpty())
    }

    @Test
    fun unknownDeviceWipesPairing() {
        pair()
        server.stop()
        server = GatewayServer(emptyList())
        cycle()
        waitFor { !Store.isPaired(ctx) }
    }

    @Test
    fun jobWithoutSubscriptionSendsWhereSmsManagerIsNoSystemService() {
        // Below Android 12 getSystemService(SmsManager) gives null.
        Shadow.extract<ShadowContextImpl>(ctx.baseContext).removeSystemService(ctx.getSystemServiceName(SmsManager::class.java))
        Phone.send(ctx, Job("job-9", "+393331234567", "Ciao"))
        assertEquals("+393331234567", shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams.destinationAddress)
        assertTrue(Store.pending(ctx).isEmpty())
    }

    companion object {
        /** SMS-DELIVER from +393331234567, "Ciao". */
        const val PDU = "00040C9193331332547600006221610100000004c374f80d"
    }
}
