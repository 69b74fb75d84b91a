/*
 * Persists the SMS gateway's pairing settings, inbound SMS, pending status updates and a short
 * status log in encrypted shared preferences. Every accessor goes through one lazily built
 * preferences instance. Each list is stored as a JSON string under its own key and is rewritten
 * whole on every change. The list mutators are synchronized on the object, so their
 * read-modify-write steps do not interleave. A value that fails to decode reads as an empty list.
 */
package it.galvalia.sms

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object Store {
    private const val NAME = "smsgw_secure"

    /** Cache singola della prefs cifrate: la master-key/EncryptedSharedPreferences si
     *  costruiscono una volta sola. */
    @Volatile private var cached: SharedPreferences? = null
    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists, and the
     * second check inside the lock stops two threads from each building a master key and
     * preferences file.
     */
    private fun prefs(ctx: Context): SharedPreferences = cached ?: synchronized(this) {
        cached ?: run {
            val master = MasterKey.Builder(ctx.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                ctx.applicationContext, NAME, master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.also { cached = it }
    }

    /**
     * Pairing counts only when both token and base URL are stored; device id and account name are
     * not checked.
     */
    fun isPaired(ctx: Context) = token(ctx) != null && baseUrl(ctx) != null
    fun token(ctx: Context): String? = prefs(ctx).getString("token", null)
    fun baseUrl(ctx: Context): String? = prefs(ctx).getString("base_url", null)
    fun accountName(ctx: Context): String = prefs(ctx).getString("account_name", "") ?: ""
    fun pollIntervalS(ctx: Context): Int = prefs(ctx).getInt("poll_s", 10)

    fun savePairing(ctx: Context, baseUrl: String, token: String, deviceId: String, accountName: String, pollS: Int) {
        prefs(ctx).edit()
            .putString("base_url", baseUrl)
            .putString("token", token)
            .putString("device_id", deviceId)
            .putString("account_name", accountName)
            .putInt("poll_s", pollS).apply()
    }

    /**
     * The interval is clamped before saving, so 2 is stored as 5 and 1000 as 300.
     */
    fun setPollInterval(ctx: Context, s: Int) = prefs(ctx).edit().putInt("poll_s", s.coerceIn(5, 300)).apply()

    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()

    // -------- Inbound SMS (ricevuti dal telefono) --------

    fun inboundMode(ctx: Context): String = prefs(ctx).getString("inbound_mode", "replies") ?: "replies"
    fun setInboundMode(ctx: Context, m: String) = prefs(ctx).edit().putString("inbound_mode", m).apply()

    /**
     * A corrupt or undecodable JSON value reads as no SIM states, not as an error.
     */
    fun simStates(ctx: Context): List<SimState> =
        prefs(ctx).getString("sim_states", null)?.let { runCatching { Api.json.decodeFromString<List<SimState>>(it) }.getOrNull() } ?: emptyList()
    fun setSimStates(ctx: Context, s: List<SimState>) = prefs(ctx).edit().putString("sim_states", Api.json.encodeToString(s)).apply()
    /**
     * Appends, then keeps only the newest 300 messages, so with 300 already stored the oldest is
     * dropped.
     */
    @Synchronized fun addInbound(ctx: Context, m: InboundSms) {
        val list = inbound(ctx) + m
        prefs(ctx).edit().putString("inbound", Api.json.encodeToString(list.takeLast(300))).apply()
    }
    @Synchronized fun inbound(ctx: Context): List<InboundSms> =
        prefs(ctx).getString("inbound", null)?.let { runCatching { Api.json.decodeFromString<List<InboundSms>>(it) }.getOrNull() } ?: emptyList()
    /**
     * Removes every stored message whose id appears in the sent list, whatever its other fields.
     */
    @Synchronized fun removeInbound(ctx: Context, sent: List<InboundSms>) {
        val ids = sent.map { it.id }.toSet()
        prefs(ctx).edit().putString("inbound", Api.json.encodeToString(inbound(ctx).filterNot { it.id in ids })).apply()
    }

    // -------- Coda aggiornamenti stato --------

    /** Salva un aggiornamento stato in coda (persistente). */
    @Synchronized
    fun addPending(ctx: Context, u: StatusUpdate) {
        val list = pending(ctx) + u
        prefs(ctx).edit().putString("pending", Api.json.encodeToString(list.takeLast(500))).apply()
    }

    @Synchronized
    fun pending(ctx: Context): List<StatusUpdate> {
        val raw = prefs(ctx).getString("pending", null) ?: return emptyList()
        return runCatching { Api.json.decodeFromString<List<StatusUpdate>>(raw) }.getOrDefault(emptyList())
    }

    /** Rimuove dalla coda gli aggiornamenti indicati (stesso id e stato). */
    @Synchronized
    fun removePending(ctx: Context, sent: List<StatusUpdate>) {
        // An entry is removed only when both id and status match, so a newer status for the same
        // id queued after sending stays pending.
        val remaining = pending(ctx).filterNot { p -> sent.any { it.id == p.id && it.status == p.status } }
        prefs(ctx).edit().putString("pending", Api.json.encodeToString(remaining)).apply()
    }

    // -------- Log recente stati SMS --------

    @Serializable data class LogEntry(val id: String, val to: String, val status: String, val at: Long)

    @Synchronized
    fun log(ctx: Context, id: String, to: String?, status: String) {
        val list = recent(ctx).toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        /**
         * Numbers longer than four characters keep only their last three, so "+391234567" becomes
         * "•••567" while "1234" is kept as is; a null recipient keeps the existing entry's value,
         * or empty for a new id.
         */
        val masked = to?.let { if (it.length > 4) "•••" + it.takeLast(3) else it }
            ?: list.getOrNull(idx)?.to ?: ""
        val e = LogEntry(id, masked, status, System.currentTimeMillis())
        /**
         * A known id is updated in place; a new one goes to the front, so take(30) keeps the 30
         * most recent.
         */
        if (idx >= 0) list[idx] = e else list.add(0, e)
        prefs(ctx).edit().putString("recent", Api.json.encodeToString(list.take(30))).apply()
    }

    /**
     * Unlike the other list readers this is not synchronized, and it falls back to an empty list
     * on decode failure.
     */
    fun recent(ctx: Context): List<LogEntry> {
        val raw = prefs(ctx).getString("recent", null) ?: return emptyList()
        return runCatching { Api.json.decodeFromString<List<LogEntry>>(raw) }.getOrDefault(emptyList())
    }
}
