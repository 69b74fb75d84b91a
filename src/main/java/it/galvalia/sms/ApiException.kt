package it.galvalia.sms

/** Errore con stato HTTP [http] e codice [code]. */
class ApiException(val http: Int, val code: String, message: String) : Exception(message)
