/*
 * Form for building a QR code. Every control reads one field of the view model's generator state
 * and reports edits back through a view model setter, so that state stays the single source of
 * values. The format chips decide which input fields appear. The colour and error-correction
 * chips, the image and the Save and Share buttons follow below.
 */
package com.ralmelin.qrtools.ui.screens

import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.ralmelin.qrtools.data.model.QRItemType
import com.ralmelin.qrtools.ui.components.ChoiceChips
import com.ralmelin.qrtools.ui.components.LabeledSwitch
import com.ralmelin.qrtools.ui.theme.Emerald700
import com.ralmelin.qrtools.ui.viewmodel.QRViewModel

/**
 * Values are Android ARGB ints. The hex literals are Long because they exceed the Int range, and
 * toInt keeps their bits as a negative Int.
 */
private val COLORS = mapOf("Black" to Color.BLACK, "Emerald" to Emerald700.toArgb(), "Navy" to 0xFF0B1F3A.toInt(), "Red" to 0xFFB91C1C.toInt())

@Composable
fun GeneratorScreen(viewModel: QRViewModel) {
    val state by viewModel.generatorState.collectAsState()
    val context = LocalContext.current
    // Padding placed after verticalScroll applies inside the scrolling area, so the margin scrolls
    // with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ChoiceChips(QRItemType.entries, state.format, { it.label }, viewModel::setGeneratorFormat)
        // with(state) lets the branches read the state fields by bare name.
        with(state) {
            when (format) {
                // TEXT and OTHER share one text field.
                QRItemType.TEXT, QRItemType.OTHER -> Field("Text", textContent, viewModel::updateGeneratorText)
                QRItemType.URL -> Field("URL", urlContent, viewModel::updateGeneratorUrl)
                QRItemType.WIFI -> {
                    // Each setter takes the whole group, so a field passes its new value along
                    // with the current values of the others.
                    Field("Network name (SSID)", wifiSsid) { viewModel.updateGeneratorWifi(it, wifiPassword, wifiType, wifiHidden) }
                    Field("Password", wifiPassword) { viewModel.updateGeneratorWifi(wifiSsid, it, wifiType, wifiHidden) }
                    ChoiceChips(listOf("WPA", "WEP", "nopass"), wifiType) { viewModel.updateGeneratorWifi(wifiSsid, wifiPassword, it, wifiHidden) }
                    LabeledSwitch("Hidden network", wifiHidden) { viewModel.updateGeneratorWifi(wifiSsid, wifiPassword, wifiType, it) }
                }
                QRItemType.CONTACT -> {
                    Field("Name", contactName) { viewModel.updateGeneratorContact(it, contactPhone, contactEmail, contactOrg) }
                    Field("Phone", contactPhone) { viewModel.updateGeneratorContact(contactName, it, contactEmail, contactOrg) }
                    Field("Email", contactEmail) { viewModel.updateGeneratorContact(contactName, contactPhone, it, contactOrg) }
                    Field("Organisation", contactOrg) { viewModel.updateGeneratorContact(contactName, contactPhone, contactEmail, it) }
                }
                QRItemType.EMAIL -> {
                    Field("To", emailTo) { viewModel.updateGeneratorEmail(it, emailSubject, emailBody) }
                    Field("Subject", emailSubject) { viewModel.updateGeneratorEmail(emailTo, it, emailBody) }
                    Field("Body", emailBody) { viewModel.updateGeneratorEmail(emailTo, emailSubject, it) }
                }
                // PHONE edits the same smsPhone value as the SMS form, so a number typed under
                // either format shows under the other.
                QRItemType.PHONE -> Field("Phone number", smsPhone) { viewModel.updateGeneratorSms(it, smsMessage) }
                QRItemType.SMS -> {
                    Field("Phone number", smsPhone) { viewModel.updateGeneratorSms(it, smsMessage) }
                    Field("Message", smsMessage) { viewModel.updateGeneratorSms(smsPhone, it) }
                }
            }
        }
        // The selected chip is found by looking up the state's colour among the map's values, and
        // a colour not in COLORS leaves no chip marked. getValue can't fail, since every chip is a
        // key of COLORS.
        ChoiceChips(COLORS.keys.toList(), COLORS.entries.find { it.value == state.foregroundColor }?.key) {
            viewModel.setGeneratorColor(COLORS.getValue(it))
        }
        // Chip labels fall back to toString, which gives the enum's level names.
        ChoiceChips(ErrorCorrectionLevel.entries, state.ecLevel, onSelect = viewModel::setGeneratorEcLevel)
        // Nothing is drawn while the state holds no bitmap.
        state.generatedBitmap?.let { Image(it.asImageBitmap(), contentDescription = "Generated QR code", modifier = Modifier.size(240.dp)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = viewModel::saveCreatedQrToHistory) { Text("Save") }
            // The context is captured from composition for the share call.
            Button(onClick = { viewModel.shareGeneratedQrBitmap(context) }) { Text("Share") }
        }
    }
}

@Composable
private fun Field(label: String, value: String, onValueChange: (String) -> Unit) {
    // A controlled field: it shows only the value passed in, so typing has no visible effect
    // unless onValueChange updates that value.
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) })
}
