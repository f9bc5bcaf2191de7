package com.ralmelin.qrtools.data.model

/**
 * Classifies a QR code's content into a known payload type.
 */
enum class QRItemType(val label: String) {
    TEXT("Plain Text"),
    URL("Website URL"),
    WIFI("Wi-Fi Network"),
    CONTACT("Contact Card"),
    EMAIL("Email Address"),
    PHONE("Phone Number"),
    SMS("SMS Message"),
    /**
     * Other payloads of any barcode format, including non-QR, map here.
     */
    OTHER("Barcode / QR"),
}
