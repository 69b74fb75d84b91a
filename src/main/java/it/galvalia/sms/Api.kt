/*
 * Talks to the device backend by POSTing JSON over HTTPS and decoding JSON replies. All Api
 * instances share the companion's Json settings and its one OkHttpClient. The constructor rejects
 * any base URL that is not HTTPS on a whitelisted host. Each public method wraps its arguments in
 * a request type and goes through post, which adds the bearer token when one is set, runs the call
 * synchronously, and then either decodes the reply or throws ApiException.
 */
package it.galvalia.sms

import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client dell'API del dispositivo. Ogni chiamata è un POST JSON a `baseUrl/<percorso>`;
 * il token di dispositivo, se presente, viaggia in Authorization: Bearer.
 */
class Api(private val baseUrl: String, private val token: String? = null) {

    // Il server è accettato solo via HTTPS su host noti.
    init {
        // Construction throws IllegalArgumentException here, so an Api never holds a base URL
        // outside the whitelist.
        require(isAllowedUrl(baseUrl)) { "server non consentito" }
    }
    companion object {
        const val DEFAULT_URL = "https://backend.example/functions/v1/smsgw-device"
        private val JSON = "application/json".toMediaType()
        /**
         * Unknown reply fields are ignored, null properties are left out of requests, and
         * properties with default values are still sent.
         */
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
        private val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

        // Whitelist di host ammessi per il server.
        private val ALLOWED_HOSTS = setOf("backend.example", "gateway.example")
        fun isAllowedUrl(url: String): Boolean = runCatching {
            val u = URI(url); u.scheme == "https" && u.host in ALLOWED_HOSTS
        }.getOrDefault(false)
        // Parsing del QR {"url":..,"code":..} con validazione: solo HTTPS e host
        // noto, altrimenti null.
        fun parseQr(raw: String): Pair<String, String>? = runCatching {
            // If the document is not an object, or url or code is missing, jsonObject or !!
            // throws, and runCatching turns that into null.
            val o = json.parseToJsonElement(raw).jsonObject
            val url = o["url"]!!.jsonPrimitive.content
            val code = o["code"]!!.jsonPrimitive.content
            if (isAllowedUrl(url)) url to code else null
        }.getOrNull()
    }

    @Throws(ApiException::class, IOException::class)
    private inline fun <reified T, reified R> post(path: String, body: T): R {
        val b = Request.Builder().url("$baseUrl/$path")
            .post(json.encodeToString(body).toRequestBody(JSON))
        // Without a token, the request goes out with no Authorization header.
        token?.let { b.header("Authorization", "Bearer $it") }
        // execute blocks the calling thread until the reply arrives or a timeout expires, and use
        // closes the response afterwards.
        http.newCall(b.build()).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) {
                // Corpo d'errore del server: {"error":{"code":..,"message":..}}
                val err = runCatching { json.parseToJsonElement(text).jsonObject["error"]!!.jsonObject }.getOrNull()
                // For example, a 503 with a non-JSON body becomes ApiException(503, "http_503",
                // "errore del server (503)").
                throw ApiException(res.code,
                    err?.get("code")?.jsonPrimitive?.content ?: "http_${res.code}",
                    err?.get("message")?.jsonPrimitive?.content ?: "errore del server (${res.code})")
            }
            // A success body that does not match R makes decodeFromString throw a serialization
            // exception.
            return json.decodeFromString<R>(text)
        }
    }

    fun pair(r: PairRequest): PairResponse = post("pair", r)
    @Throws(ApiException::class, IOException::class)
    fun jobs(max: Int): JobsResponse = post("jobs", JobsRequest(max))
    @Throws(ApiException::class, IOException::class)
    fun status(updates: List<StatusUpdate>) { post<_, JsonObject>("status", StatusRequest(updates)) }
    @Throws(ApiException::class, IOException::class)
    fun heartbeat(r: HeartbeatRequest): HeartbeatResponse = post("heartbeat", r)
    fun setSim(slot: Int, enabled: Boolean): SimsResponse = post("sims", SimToggle(slot, enabled))
    /** Consegna gli SMS in arrivo al backend. */
    @Throws(ApiException::class, IOException::class)
    fun inbound(list: List<InboundSms>) { post<_, JsonObject>("inbound", InboundRequest(list)) }
    /** Disaccoppia il dispositivo dal server. */
    @Throws(ApiException::class, IOException::class)
    fun unpair() { post<_, JsonObject>("unpair", emptyMap<String, String>()) }
}
