package it.galvalia.sms

/** Riga SIM della schermata di stato: telefono e server uniti da [mergeSims]. */
data class SimUi(
    val slot: Int,
    val carrier: String?,
    val number: String?,
    val state: String,
    val signal: Int?,
    val enabled: Boolean,
    val sentToday: Int,
    val dailyLimit: Int?,
)
