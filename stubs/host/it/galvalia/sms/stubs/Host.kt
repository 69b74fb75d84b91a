/*
 * The Android host's part, played here by Robolectric's shadows where a phone would play it: the key
 * store stand-in, the granted permissions, one SIM and its SMS service, and the running of
 * GatewayService once the app starts it (Robolectric starts no service by itself). Used by the start
 * and by the tests.
 */
package it.galvalia.sms.stubs

import android.Manifest
import android.content.Intent
import android.os.Binder
import android.telephony.SubscriptionManager
import com.android.internal.telephony.ISms
import it.galvalia.sms.GatewayService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers

object Host {
    const val SUBSCRIPTION = 1
    private val services = mutableListOf<ServiceController<GatewayService>>()

    fun prepare() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).apply {
            setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(SUBSCRIPTION)
                .setSimSlotIndex(0).setCarrierName("Operatore di prova").buildSubscriptionInfo()))
            setPhoneNumber(SUBSCRIPTION, "+393330000001")
        }
        // The phone's SMS service, whose preferred subscription is that SIM.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDelegatingProxy(ISms::class.java,
            object { fun asBinder() = Binder(); fun getPreferredSmsSubscription() = SUBSCRIPTION }))
    }

    /** Runs each service that the app has started since the last call. */
    fun runServices() {
        while (true) {
            val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            services += Robolectric.buildService(GatewayService::class.java, intent).create().startCommand(0, 1)
        }
    }

    fun stopServices() {
        services.forEach { it.destroy() }
        services.clear()
    }
}
