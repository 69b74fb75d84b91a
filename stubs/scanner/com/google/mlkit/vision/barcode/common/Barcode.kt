/*
 * Stand-in for ML Kit's Barcode (Google Play services' code scanner, which this machine lacks):
 * only what PairScreen reads. See GmsBarcodeScanning.kt.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
