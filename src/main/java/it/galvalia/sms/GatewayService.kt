package it.galvalia.sms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Servizio in primo piano che fa da gateway: finché il telefono è abbinato, ogni
 * Store.pollIntervalS secondi esegue un [cycle] con il server.
 */
class GatewayService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("gateway", "Servizio SMS", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "gateway")
            .setContentTitle("Astra SMS attivo")
            .setContentText("Il telefono spedisce gli SMS del server")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setOngoing(true).build())
        scope.launch {
            while (Store.isPaired(this@GatewayService)) {
                cycle()
                delay(Store.pollIntervalS(this@GatewayService) * 1000L)
            }
            stopSelf()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Heartbeat, jobs sent through Phone.send, then the queued status updates and inbound SMS.
     * A 401 means the server no longer knows this device: the pairing is wiped and the loop ends.
     */
    private fun cycle() {
        try {
            val api = Api(Store.baseUrl(this)!!, Store.token(this))
            val hb = api.heartbeat(HeartbeatRequest(Phone.battery(this), Phone.sims(this)))
            Store.setPollInterval(this, hb.poll_interval_s)
            Store.setInboundMode(this, hb.inbound_mode)
            publishSims(this, hb.sims)
            val r = api.jobs(10)
            Store.setPollInterval(this, r.poll_interval_s)
            Store.setInboundMode(this, r.inbound_mode)
            r.jobs.forEach { Phone.send(this, it) }
            Store.pending(this).takeIf { it.isNotEmpty() }?.let { api.status(it); Store.removePending(this, it) }
            Store.inbound(this).takeIf { it.isNotEmpty() }?.let { api.inbound(it); Store.removeInbound(this, it) }
            _lastCheck.value = System.currentTimeMillis()
            _state.value = "ok"
        } catch (e: ApiException) {
            if (e.http == 401) Store.clear(this)
            _state.value = e.message
        } catch (e: Exception) {
            _state.value = "Server non raggiungibile: nuovo tentativo tra poco"
        }
    }

    companion object {
        private val _state = MutableStateFlow<String?>(null)
        /** null prima del primo ciclo, "ok" dopo uno riuscito, altrimenti il messaggio d'errore. */
        val state: StateFlow<String?> = _state
        val simStates = MutableStateFlow<List<SimState>>(emptyList())
        private val _lastCheck = MutableStateFlow(0L)
        val lastCheck: StateFlow<Long> = _lastCheck

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, GatewayService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, GatewayService::class.java))
        }

        fun publishSims(ctx: Context, sims: List<SimState>) {
            simStates.value = sims
            Store.setSimStates(ctx, sims)
        }
    }
}
