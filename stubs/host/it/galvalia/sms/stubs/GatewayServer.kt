/*
 * Stand-in for the gateway server (backend.example / gateway.example), which these machines lack.
 * An HTTPS server on 127.0.0.1:443 with the device API that Api calls, bodies as the app's own
 * classes: one-time pairing codes, devices and their tokens, the SIMs each device reports with the
 * server's own switch and daily limit per slot, a job queue, and the status updates, heartbeats and
 * inbound SMS it receives, recorded and printed. The app reaches it only through JVM settings: a
 * hosts file (-Djdk.net.hosts.file) and a trust store holding the key store that serves it
 * (-Djavax.net.ssl.keyStore), both made by android.sh.
 * Arguments: --code CODE, --job NUMBER=TEXT (both repeatable), --limit SLOT=N, --inbound MODE.
 */
package it.galvalia.sms.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import it.galvalia.sms.Api
import it.galvalia.sms.ApiException
import it.galvalia.sms.HeartbeatRequest
import it.galvalia.sms.HeartbeatResponse
import it.galvalia.sms.InboundRequest
import it.galvalia.sms.InboundSms
import it.galvalia.sms.Job
import it.galvalia.sms.JobsRequest
import it.galvalia.sms.JobsResponse
import it.galvalia.sms.PairRequest
import it.galvalia.sms.PairResponse
import it.galvalia.sms.SimInfo
import it.galvalia.sms.SimState
import it.galvalia.sms.SimToggle
import it.galvalia.sms.SimsResponse
import it.galvalia.sms.StatusRequest
import it.galvalia.sms.StatusUpdate
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import kotlinx.serialization.encodeToString

class GatewayServer(args: List<String>) {
    private class Device(val id: String, var sims: List<SimInfo>) {
        val enabled = mutableMapOf<Int, Boolean>()
        val sent = mutableMapOf<Pair<LocalDate, Int>, Int>()
    }

    private val codes = mutableSetOf<String>()
    private val limits = mutableMapOf<Int, Int>()
    private val queue = ArrayDeque<Job>()
    private var inboundMode = "replies"
    private val devices = mutableMapOf<String, Device>()
    private val jobSlots = mutableMapOf<String, Int>()
    val statuses = CopyOnWriteArrayList<StatusUpdate>()
    val heartbeats = CopyOnWriteArrayList<HeartbeatRequest>()
    val inbound = CopyOnWriteArrayList<InboundSms>()
    private val http = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        args.chunked(2).forEach { (k, v) ->
            when (k) {
                "--code" -> codes += v
                "--job" -> queue += Job("job-${queue.size + 1}", v.substringBefore('='), v.substringAfter('='))
                "--limit" -> limits[v.substringBefore('=').toInt()] = v.substringAfter('=').toInt()
                "--inbound" -> inboundMode = v
                else -> error("opzione sconosciuta: $k")
            }
        }
        http.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        http.createContext("/functions/v1/smsgw-device/") { ex ->
            val (status, body) = synchronized(this) {
                try {
                    200 to answer(ex.requestURI.path.substringAfterLast('/'),
                        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                        ex.requestBody.readBytes().decodeToString())
                } catch (e: ApiException) {
                    e.http to Api.json.encodeToString(mapOf("error" to mapOf("code" to e.code, "message" to e.message)))
                }
            }
            val bytes = body.encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private inline fun <reified T> read(body: String): T = Api.json.decodeFromString<T>(body).also { println("server <- $it") }

    private fun sims(d: Device) = d.sims.map {
        SimState(it.slot, d.enabled[it.slot] ?: true, it.ready, it.state, it.number, limits[it.slot],
            d.sent[LocalDate.now() to it.slot] ?: 0)
    }

    private fun answer(path: String, token: String?, body: String): String {
        if (path == "pair") {
            val r = read<PairRequest>(body)
            if (!codes.remove(r.code)) throw ApiException(404, "invalid_code", "Codice non valido o già usato")
            val d = Device("device-${devices.size + 1}", r.sims)
            val newToken = UUID.randomUUID().toString()
            devices[newToken] = d
            return Api.json.encodeToString(PairResponse(d.id, "Account di prova", newToken))
        }
        val d = devices[token] ?: throw ApiException(401, "unauthorized", "Dispositivo non riconosciuto: abbinalo di nuovo")
        return when (path) {
            "heartbeat" -> {
                val r = read<HeartbeatRequest>(body)
                heartbeats += r
                d.sims = r.sims
                Api.json.encodeToString(HeartbeatResponse(10, inboundMode, sims(d)))
            }
            "sims" -> {
                val r = read<SimToggle>(body)
                if (d.sims.none { it.slot == r.slot }) throw ApiException(404, "unknown_sim", "SIM sconosciuta")
                d.enabled[r.slot] = r.enabled
                Api.json.encodeToString(SimsResponse(sims(d)))
            }
            "jobs" -> {
                val max = read<JobsRequest>(body).max
                val given = mutableMapOf<Int, Int>()
                val out = mutableListOf<Job>()
                val states = sims(d)
                while (out.size < max && queue.isNotEmpty()) {
                    val sim = states.firstOrNull { s ->
                        s.enabled && s.ready && s.sent_today + (given[s.slot] ?: 0) < (s.daily_limit ?: Int.MAX_VALUE)
                    } ?: break
                    given[sim.slot] = (given[sim.slot] ?: 0) + 1
                    val subscription = d.sims.first { it.slot == sim.slot }.subscription_id
                    out += queue.removeFirst().copy(sim_slot = sim.slot, subscription_id = subscription)
                    jobSlots[out.last().id] = sim.slot
                }
                Api.json.encodeToString(JobsResponse(out, 10, inboundMode))
            }
            "status" -> {
                read<StatusRequest>(body).updates.forEach { u ->
                    statuses += u
                    val slot = jobSlots[u.id]
                    if (u.status == "sent" && slot != null) d.sent.merge(LocalDate.now() to slot, 1, Int::plus)
                }
                "{}"
            }
            "inbound" -> { inbound += read<InboundRequest>(body).messages; "{}" }
            "unpair" -> { devices.remove(token); "{}" }
            else -> throw ApiException(404, "not_found", "Richiesta sconosciuta")
        }
    }
}
