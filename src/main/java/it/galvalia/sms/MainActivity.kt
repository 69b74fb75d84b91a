/*
 * Provides the two Compose screens that pair the phone with the SMS gateway server and then show
 * its live status. PairScreen asks for permissions and takes a typed or QR-scanned code. It calls
 * pairDevice off the main thread, stores the result through Store, starts GatewayService and
 * only then calls onPaired. StatusScreen collects GatewayService flows and re-reads local phone
 * state every 3 s. It merges local and server SIMs with in-flight toggles through mergeSims and
 * assembles a StatusUi of checks for StatusContent. Both screens poll the SMS permission because a
 * change made in system settings never reaches the launcher callback.
 */
package it.galvalia.sms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Schermata di abbinamento finché il telefono non è abbinato, poi quella di stato. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pairedAtStart = Store.isPaired(this)
        if (pairedAtStart) GatewayService.start(this)
        setContent {
            var paired by remember { mutableStateOf(pairedAtStart) }
            MaterialTheme {
                Surface {
                    if (paired) StatusScreen(onUnpaired = { paired = false })
                    else PairScreen(onPaired = { paired = true })
                }
            }
        }
    }
}

/**
 * POST_NOTIFICATIONS is added only from API 33, the first level where it is a runtime permission;
 * on older devices the array holds four entries.
 */
private fun requiredPermissions(): Array<String> = buildList {
    add(Manifest.permission.SEND_SMS)
    add(Manifest.permission.RECEIVE_SMS)
    add(Manifest.permission.READ_PHONE_STATE)
    add(Manifest.permission.READ_PHONE_NUMBERS)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}.toTypedArray()

/**
 * Both SMS permissions must be held, so losing either one reports the whole SMS check as failed.
 */
private fun smsGranted(ctx: Context): Boolean =
    Phone.has(ctx, Manifest.permission.SEND_SMS) && Phone.has(ctx, Manifest.permission.RECEIVE_SMS)

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start the settings page even when ctx is not an Activity
 * context.
 */
private fun openAppSettings(ctx: Context) {
    ctx.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Tempo trascorso in forma breve ("adesso", "2 min fa", "3 h fa"); "in attesa" se non c'e' ancora un orario. */
fun ago(ms: Long, now: Long = System.currentTimeMillis()): String {
    // s is computed before the ms <= 0 test, but that branch comes first, so a missing time never
    // reaches the arithmetic. Example: a gap of 150 000 ms gives s = 150, so "2 min fa", and a gap
    // of 7 300 000 ms gives "2 h fa". A timestamp in the future gives a negative s and falls into
    // "adesso".
    val s = (now - ms) / 1000
    return when {
        ms <= 0 -> "in attesa"
        s < 15 -> "adesso"
        s < 60 -> "pochi secondi fa"
        s < 120 -> "un minuto fa"
        s < 3600 -> "${s / 60} min fa"
        s < 86_400 -> "${s / 3600} h fa"
        else -> "${s / 86_400} g fa"
    }
}

/** Unisce le SIM lette dal telefono con lo stato del server. Se il telefono non ne vede nessuna,
 * usa quelle del server non assenti. Le scelte in attesa di conferma hanno la precedenza. */
fun mergeSims(
    local: List<SimInfo>,
    server: List<SimState>,
    pending: Map<Int, Boolean>,
): List<SimUi> {
    // If the server lists a slot twice, associateBy keeps the last entry.
    val bySlot = server.associateBy { it.slot }
    // The server fallback drops slots marked "absent" and leaves null any fields the server does
    // not report.
    val base = local.ifEmpty { server.filter { it.state != "absent" }.map { SimInfo(it.slot, null, null, it.number, it.ready, it.state, null) } }
    return base.map { l ->
        val s = bySlot[l.slot]
        // Precedence for enabled is pending choice, then server value, then true. Example: pending
        // {1 to false} with server enabled = true shows slot 1 as off. A slot unknown to the
        // server shows 0 sent and no limit.
        SimUi(
            slot = l.slot,
            carrier = l.carrier,
            number = l.number ?: s?.number,
            state = l.state,
            signal = l.signal,
            enabled = pending[l.slot] ?: s?.enabled ?: true,
            sentToday = s?.sent_today ?: 0,
            dailyLimit = s?.daily_limit,
        )
    }
}

@Composable
fun PairScreen(onPaired: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var smsOk by remember { mutableStateOf(smsGranted(ctx)) }

    // Runs after the system permission dialog closes, so smsOk updates at once instead of waiting
    // for the next poll.
    val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        smsOk = smsGranted(ctx)
    }
    // Chiede i permessi all'apertura, poi ricontrolla ogni 1,5 s il permesso SMS,
    // anche se viene cambiato a mano dalle impostazioni.
    LaunchedEffect(Unit) {
        // With key Unit this runs once per entry into composition, and the endless loop ends only
        // when leaving composition cancels the coroutine.
        perms.launch(requiredPermissions())
        while (true) {
            delay(1500)
            smsOk = smsGranted(ctx)
        }
    }

    // busy stays true for the whole request and is reset in finally on every path. The server's
    // ApiException message is shown verbatim, and any other failure, including one in savePairing,
    // gets the generic network message and skips both service start and onPaired.
    fun pair(url: String, c: String) {
        busy = true
        error = null
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) { pairDevice(url, c, ctx) }
                Store.savePairing(ctx, url, r.token, r.device_id, r.account_name, r.poll_interval_s)
                GatewayService.start(ctx)
                onPaired()
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = "Connessione non riuscita. Controlla la rete e riprova."
            } finally {
                busy = false
            }
        }
    }

    // Typed codes are upper-cased and cut to 9 characters, and onPair trims them and always sends
    // them to the fixed endpoint. Only a scanned QR can supply a different URL.
    PairContent(
        code = code,
        busy = busy,
        error = error,
        smsDenied = !smsOk,
        onCodeChange = { code = it.uppercase().take(9) },
        onScan = {
            val opts = GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
            val scanner = GmsBarcodeScanning.getClient(ctx, opts)
            scanner.startScan()
                .addOnSuccessListener { bc ->
                    val parsed = bc.rawValue?.let { Api.parseQr(it) }
                    // parseQr's pair is used as URL then code; a scan with no raw value counts as
                    // invalid too.
                    if (parsed == null) error = "QR non valido: usa quello del pannello panel.example."
                    else pair(parsed.first, parsed.second)
                }
                .addOnFailureListener { error = "Lettore QR non disponibile: scrivi il codice a mano." }
        },
        onPair = { pair(Api.DEFAULT_URL, code.trim()) },
        onOpenSettings = { openAppSettings(ctx) },
        onAllow = { perms.launch(requiredPermissions()) },
    )
}

@Composable
fun StatusScreen(onUnpaired: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val service by GatewayService.state.collectAsState()
    val server by GatewayService.simStates.collectAsState()
    val lastCheck by GatewayService.lastCheck.collectAsState()
    var local by remember { mutableStateOf(Phone.sims(ctx)) }
    var recent by remember { mutableStateOf(Store.recent(ctx)) }
    var smsOk by remember { mutableStateOf(smsGranted(ctx)) }
    var battery by remember { mutableStateOf(Phone.battery(ctx)) }
    // Starts true, so the battery check reads as passing until the loop's first reading, which
    // happens straight away.
    var ignoringBattery by remember { mutableStateOf(true) }
    var confirmUnpair by remember { mutableStateOf(false) }
    var toggleError by remember { mutableStateOf<String?>(null) }
    // Slots whose toggle request is still in flight, mapped to the value the user chose; mergeSims
    // lets these override the server.
    var pending by remember { mutableStateOf(emptyMap<Int, Boolean>()) }
    // Solo per fare riemettere il "2 min fa" della schermata ogni tre secondi.
    var tick by remember { mutableIntStateOf(0) }

    val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        smsOk = smsGranted(ctx)
    }

    // Ogni 3 s rilegge SIM, registro, permesso SMS e batteria; se l'abbinamento non c'e' piu' esce.
    LaunchedEffect(Unit) {
        // Seeds the server SIM list from Store only when the flow is empty, so a fresher value
        // already published by the service is not overwritten.
        if (GatewayService.simStates.value.isEmpty()) GatewayService.simStates.value = Store.simStates(ctx)
        while (true) {
            local = Phone.sims(ctx)
            recent = Store.recent(ctx)
            smsOk = smsGranted(ctx)
            battery = Phone.battery(ctx)
            ignoringBattery = ctx.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(ctx.packageName)
            // Bumping tick is what makes now at the time computation refresh.
            tick++
            if (!Store.isPaired(ctx)) onUnpaired()
            // The loop keeps running after onUnpaired; it stops only when this composable leaves
            // composition.
            delay(3000)
        }
    }

    // The choice shows at once through pending, and on success publishSims pushes the server's
    // full SIM list. Whatever the outcome, finally clears the slot from pending, so a failure
    // falls back to the server's value. Example: turning slot 0 off fails, the switch returns and
    // the error names "SIM 1".
    fun setEnabled(slot: Int, enabled: Boolean) {
        pending = pending + (slot to enabled)
        toggleError = null
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) { toggleSim(ctx, slot, enabled) }
                GatewayService.publishSims(ctx, r.sims)
            } catch (e: Exception) {
                toggleError = "SIM ${slot + 1}: modifica non salvata, controlla la rete e riprova."
            } finally {
                pending = pending - slot
            }
        }
    }

    val phoneOk = Phone.has(ctx, Manifest.permission.READ_PHONE_STATE)
    // Below API 33 notifications need no runtime permission, so the check passes.
    val notifOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        Phone.has(ctx, Manifest.permission.POST_NOTIFICATIONS)
    val sims = mergeSims(local, server, pending)
    // now changes only when tick does, once per 3 s loop, so all "ago" texts share one reference
    // time.
    val now = remember(tick) { System.currentTimeMillis() }
    // A slot that is pending-off drops out at once, before the server confirms.
    val okSims = sims.filter { it.enabled && it.state == "ok" }
    // Slots are shown 1-based. Example: slots 0 and 2 give "SIM 1, SIM 3".
    val simLine = okSims.joinToString { "SIM ${it.slot + 1}" }.ifEmpty { "Nessuna SIM accesa e in rete" }
    // Only the 12 most recent entries are shown, and both lastCheck and message times use the same
    // now.
    val ui = StatusUi(
        account = Store.accountName(ctx),
        service = service,
        version = "0.3.1",
        battery = battery,
        lastCheck = ago(lastCheck, now),
        sims = sims,
        checks = buildList {
            // A null service state means not started yet, and any other non-"ok" string is shown
            // as the detail text.
            add(CheckUi("Collegamento al server", service == "ok",
                if (service == "ok") "Il telefono riceve gli SMS da spedire" else (service ?: "Avvio in corso\u2026")))
            add(CheckUi("Permesso SMS", smsOk, if (smsOk) "Invio e ricezione consentiti" else "Senza questo permesso non parte nessun SMS",
                fix = "Sistema", onFix = { openAppSettings(ctx) }))
            // Passes only with the phone permission and at least one SIM read locally; server-only
            // SIMs from the mergeSims fallback do not count.
            add(CheckUi("Lettura delle SIM", phoneOk && local.isNotEmpty(),
                if (phoneOk) "${local.size} SIM trovate" else "Serve il permesso Telefono",
                fix = "Consenti", onFix = { perms.launch(requiredPermissions()) }))
            add(CheckUi("SIM pronte a spedire", okSims.isNotEmpty(), simLine))
            add(CheckUi("Risparmio batteria", ignoringBattery,
                if (ignoringBattery) "Android non mette in pausa l'app"
                else "Android pu\u00f2 fermare l'app: gli SMS partirebbero in ritardo",
                fix = "Escludi", onFix = {
                    ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${ctx.packageName}")))
                }))
            add(CheckUi("Notifiche", notifOk,
                if (notifOk) "L'avviso \u00abAstra SMS attivo\u00bb resta visibile"
                else "Consenti le notifiche per tenere vivo il servizio",
                fix = "Consenti", onFix = { perms.launch(requiredPermissions()) }))
            // This check appears only while a toggle error stands, and the next toggle clears it.
            if (toggleError != null) add(CheckUi("Scelta delle SIM", false, toggleError!!))
        },
        recent = recent.take(12).map { RecentUi(it.to, it.status, ago(it.at, now)) },
        smsBlocked = !smsOk,
        confirmUnpair = confirmUnpair,
    )
    // Unpairing takes two taps: the first only sets confirmUnpair. The second tells the server,
    // stops the service, clears the stored pairing and then calls onUnpaired.
    StatusContent(
        ui = ui,
        onSimToggle = { slot, enabled -> setEnabled(slot, enabled) },
        onOpenSettings = { openAppSettings(ctx) },
        onAllow = { perms.launch(requiredPermissions()) },
        onUnpair = {
            if (!confirmUnpair) confirmUnpair = true
            else scope.launch { unpairDevice(ctx, onUnpaired) }
        },
    )
}
