/*
 * Stand-in for the QR code scanner of Google Play services (camera and Play services are not on this
 * machine): the classes and members that PairScreen calls. What the camera "sees" is the system
 * property `astra.qr`; with none set, the scan fails. Task comes from play-services-tasks.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor(val formats: List<Int>) {
    class Builder {
        private var formats = listOf<Int>()
        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = listOf(format) + more.toList() }
        fun build() = GmsBarcodeScannerOptions(formats)
    }
}

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    fun startScan(): Task<Barcode> {
        val seen = System.getProperty("astra.qr")
            ?: return Tasks.forException(IllegalStateException("nessuna fotocamera"))
        if (Barcode.FORMAT_QR_CODE !in options.formats) return Tasks.forException(IllegalStateException("formato non richiesto"))
        return Tasks.forResult(Barcode(seen))
    }
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner(options)
}
