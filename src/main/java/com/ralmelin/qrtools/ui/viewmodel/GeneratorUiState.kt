package com.ralmelin.qrtools.ui.viewmodel

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.ralmelin.qrtools.data.model.QRItemType

/** The Create screen's fields; rawPayload and generatedBitmap come from the last finished encode. */
data class GeneratorUiState(
    val format: QRItemType = QRItemType.TEXT,
    val textContent: String = "",
    val urlContent: String = "",
    val wifiSsid: String = "",
    val wifiPassword: String = "",
    val wifiType: String = "WPA",
    val wifiHidden: Boolean = false,
    val contactName: String = "",
    val contactPhone: String = "",
    val contactEmail: String = "",
    val contactOrg: String = "",
    val emailTo: String = "",
    val emailSubject: String = "",
    val emailBody: String = "",
    val smsPhone: String = "",
    val smsMessage: String = "",
    val foregroundColor: Int = Color.BLACK,
    val ecLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.M,
    val generatedBitmap: Bitmap? = null,
    val rawPayload: String = "",
)
