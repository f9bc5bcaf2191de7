/*
 * The build functions are plain string builders. encodeToBitmap turns their output, or any text,
 * into pixels, and saveBitmapToCache hands that bitmap to other apps through a content Uri.
 */
package com.ralmelin.qrtools.engine

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File

/**
 * Builds the text of each structured format, in the forms that QRContentParser reads back, and
 * draws it as a QR code.
 */
object QREncoder {

    /** type is WPA, WEP or nopass; backslash, semicolon, comma, colon and quote are escaped. */
    fun buildWifiString(ssid: String, password: String, type: String, hidden: Boolean): String =
        "WIFI:T:$type;S:${escape(ssid, "\\;,:\"")};P:${escape(password, "\\;,:\"")};H:$hidden;;"

    fun buildVCardString(name: String, phone: String, email: String, organization: String): String {
        // The name fills both N and FN, and blank fields are left out.
        val fields = listOf("N" to name, "FN" to name, "TEL" to phone, "EMAIL" to email, "ORG" to organization)
        // Escaping runs before newlines become \n, so the backslash of that \n is not escaped
        // again.
        return (listOf("BEGIN:VCARD", "VERSION:3.0") +
            fields.filter { it.second.isNotBlank() }.map { (key, value) -> "$key:${escape(value, "\\,;").replace("\n", "\\n")}" } +
            "END:VCARD").joinToString("\n")
    }

    fun buildMailtoString(to: String, subject: String, body: String): String {
        val query = listOf("subject" to subject, "body" to body).filter { it.second.isNotEmpty() }
            .joinToString("&") { "${it.first}=${Uri.encode(it.second)}" }
        // The address is not encoded, and with no subject or body the result is just
        // mailto:address.
        return "mailto:$to" + if (query.isEmpty()) "" else "?$query"
    }

    /**
     * The parser splits at the first colon after SMSTO:, so the message may itself contain colons.
     */
    fun buildSmsString(number: String, message: String): String = "SMSTO:$number:$message"

    /** A size x size bitmap of the QR code, or null when the content can't be encoded. */
    fun encodeToBitmap(
        content: String,
        size: Int,
        foregroundColor: Int,
        backgroundColor: Int,
        ecLevel: ErrorCorrectionLevel,
    ): Bitmap? = try {
        // MARGIN 2 keeps a two-module quiet zone inside the requested size.
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ecLevel, EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 2)
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        // The fill is row-major: index i is column i % size and row i / size, so with size 4,
        // index 5 is column 1, row 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) foregroundColor else backgroundColor }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        null
    }

    /**
     * Writes the bitmap as a PNG in the cache directory and returns its FileProvider Uri, or null
     * when that fails.
     */
    fun saveBitmapToCache(context: Context, bitmap: Bitmap): Uri? = try {
        // The file name is fixed, so each save replaces the previous image.
        val file = File(context.cacheDir, "qr_code.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a FileProvider the app declares, with a path covering the cache
        // directory; otherwise getUriForFile throws and null is returned.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) {
        null
    }

    /**
     * A single pass puts a backslash before each special, so with ; as a special, a;b becomes
     * a\;b, and a backslash added here is never escaped twice.
     */
    private fun escape(value: String, specials: String): String =
        value.map { if (it in specials) "\\$it" else "$it" }.joinToString("")
}
