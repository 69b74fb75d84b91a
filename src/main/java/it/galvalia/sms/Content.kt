package it.galvalia.sms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val SIM_STATES = mapOf(
    "ok" to "in rete", "airplane" to "modalità aereo", "not_ready" to "non pronta", "no_service" to "senza rete",
)
private val MESSAGE_STATES = mapOf(
    "sending" to "in invio", "sent" to "inviato", "delivered" to "consegnato", "failed" to "non riuscito",
)

/** Avviso mostrato finché manca il permesso SMS. */
@Composable
private fun SmsNotice(onAllow: () -> Unit, onOpenSettings: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Column(Modifier.padding(12.dp)) {
            Text("Senza il permesso SMS il telefono non può spedire né ricevere messaggi.")
            Row {
                TextButton(onClick = onAllow) { Text("Consenti") }
                TextButton(onClick = onOpenSettings) { Text("Apri impostazioni") }
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    HorizontalDivider()
    Text(text, style = MaterialTheme.typography.titleMedium)
}

@Composable
fun PairContent(
    code: String,
    busy: Boolean,
    error: String?,
    smsDenied: Boolean,
    onCodeChange: (String) -> Unit,
    onScan: () -> Unit,
    onPair: () -> Unit,
    onOpenSettings: () -> Unit,
    onAllow: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Astra SMS", style = MaterialTheme.typography.headlineMedium)
        Text("Abbina il telefono al server: inquadra il QR del pannello o scrivi il codice.")
        if (smsDenied) SmsNotice(onAllow, onOpenSettings)
        OutlinedTextField(code, onCodeChange, Modifier.fillMaxWidth(), enabled = !busy,
            label = { Text("Codice di abbinamento") }, singleLine = true)
        Button(onClick = onPair, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Abbina") }
        OutlinedButton(onClick = onScan, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Scansiona il QR") }
        if (busy) CircularProgressIndicator(Modifier.size(32.dp))
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun StatusContent(
    ui: StatusUi,
    onSimToggle: (Int, Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    onAllow: () -> Unit,
    onUnpair: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(ui.account, style = MaterialTheme.typography.headlineSmall)
        Text("Servizio: " + if (ui.service == "ok") "attivo" else ui.service ?: "in avvio")
        Text("Versione ${ui.version} · Batteria ${ui.battery?.let { "$it%" } ?: "n.d."}")
        Text("Ultimo controllo: ${ui.lastCheck}")
        if (ui.smsBlocked) SmsNotice(onAllow, onOpenSettings)
        Heading("SIM")
        ui.sims.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("SIM ${s.slot + 1} · ${s.carrier ?: "operatore sconosciuto"}", fontWeight = FontWeight.Bold)
                    Text(listOfNotNull(s.number, SIM_STATES[s.state] ?: s.state, s.signal?.let { "segnale $it/4" })
                        .joinToString(" · "))
                    Text("Inviati oggi: ${s.sentToday}" + (s.dailyLimit?.let { " di $it" } ?: ""))
                }
                Switch(checked = s.enabled, onCheckedChange = { onSimToggle(s.slot, it) })
            }
        }
        Heading("Controlli")
        ui.checks.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (c.ok) "✓" else "✗", Modifier.padding(end = 8.dp),
                    color = if (c.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                Column(Modifier.weight(1f)) {
                    Text(c.label, fontWeight = FontWeight.Bold)
                    Text(c.detail, style = MaterialTheme.typography.bodySmall)
                }
                if (c.fix != null && c.onFix != null) TextButton(onClick = c.onFix) { Text(c.fix) }
            }
        }
        Heading("Messaggi recenti")
        if (ui.recent.isEmpty()) Text("Nessun messaggio")
        ui.recent.forEach { Text("${it.to} · ${MESSAGE_STATES[it.status] ?: it.status} · ${it.whenLabel}") }
        OutlinedButton(onClick = onUnpair, modifier = Modifier.fillMaxWidth()) {
            Text(if (ui.confirmUnpair) "Tocca di nuovo per scollegare" else "Scollega il telefono")
        }
    }
}
