package it.galvalia.sms

/** Dati semplici della schermata di stato. */
data class StatusUi(
    val account: String,
    val service: String?,
    val version: String,
    val battery: Int?,
    val lastCheck: String,
    val sims: List<SimUi>,
    val checks: List<CheckUi>,
    val recent: List<RecentUi>,
    val smsBlocked: Boolean,
    val confirmUnpair: Boolean,
)
