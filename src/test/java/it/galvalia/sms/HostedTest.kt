package it.galvalia.sms

import android.app.Application
import android.os.Looper
import it.galvalia.sms.stubs.GatewayServer
import it.galvalia.sms.stubs.Host
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app on the Robolectric host, beside a gateway server stand-in holding [CODE] and one job. */
@RunWith(RobolectricTestRunner::class)
abstract class HostedTest {
    val ctx: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: GatewayServer

    @Before
    fun startHost() {
        Host.prepare()
        Store.clear(ctx)
        GatewayService.simStates.value = emptyList()
        server = GatewayServer(listOf("--code", CODE, "--job", "+393331234567=Ciao"))
    }

    @After
    fun stopHost() {
        Host.stopServices()
        server.stop()
    }

    /** Pairs as PairScreen does, without the screen. */
    fun pair() = runBlocking {
        val r = pairDevice(Api.DEFAULT_URL, CODE, ctx)
        Store.savePairing(ctx, Api.DEFAULT_URL, r.token, r.device_id, r.account_name, r.poll_interval_s)
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    companion object {
        const val CODE = "ABC123"
    }
}
