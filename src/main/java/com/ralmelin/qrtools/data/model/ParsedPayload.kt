/*
 * Models decoded QR content as a closed set of variants, each fixing its own QRItemType.
 * Single-value variants reuse that value as rawText, while structured variants take a separate raw
 * string, so rawText holds the supplied source text rather than one rebuilt from the fields.
 */
package com.ralmelin.qrtools.data.model

/**
 * Every subclass sets type and rawText in its constructor call, so callers can read both without
 * matching on the variant.
 */
sealed class ParsedPayload(val type: QRItemType, val rawText: String) {

    data class Url(val url: String) : ParsedPayload(QRItemType.URL, url)

    data class Text(val content: String) : ParsedPayload(QRItemType.TEXT, content)

    data class Phone(val number: String) : ParsedPayload(QRItemType.PHONE, number)

    data class Email(
        val email: String,
        val subject: String = "",
        val body: String = "",
        val raw: String,
    ) : ParsedPayload(QRItemType.EMAIL, raw)

    data class Sms(
        val number: String,
        val message: String = "",
        val raw: String,
    ) : ParsedPayload(QRItemType.SMS, raw)

    data class Wifi(
        val ssid: String,
        val password: String,
        val securityType: String,
        val isHidden: Boolean = false,
        val raw: String,
    ) : ParsedPayload(QRItemType.WIFI, raw)

    data class Contact(
        val name: String,
        val phone: String = "",
        val email: String = "",
        val organization: String = "",
        val raw: String,
    ) : ParsedPayload(QRItemType.CONTACT, raw)

    /**
     * formatName defaults to "QR_CODE" when not given.
     */
    data class Other(
        val content: String,
        val formatName: String = "QR_CODE",
    ) : ParsedPayload(QRItemType.OTHER, content)
}
