package it.galvalia.sms

import kotlinx.serialization.Serializable

/** Informazioni sull'apparecchio e sulla versione dell'app. */
@Serializable
data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val android_version: String,
    val app_version: String,
)
