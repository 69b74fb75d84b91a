package it.galvalia.sms

/** Riga di controllo con eventuale azione di riparazione. */
data class CheckUi(
    val label: String,
    val ok: Boolean,
    val detail: String,
    val fix: String? = null,
    val onFix: (() -> Unit)? = null,
)
