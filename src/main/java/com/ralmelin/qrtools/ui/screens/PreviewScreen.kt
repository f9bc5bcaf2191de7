/*
 * Detail view for one history entry. previewItem supplies the stored row, parsedPayload supplies
 * its decoded form, and fields turns that form into labelled rows. Actions go back through the
 * view model, except Open, which starts a view intent itself.
 */
package com.ralmelin.qrtools.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralmelin.qrtools.data.model.ParsedPayload
import com.ralmelin.qrtools.ui.viewmodel.QRViewModel

@Composable
fun PreviewScreen(viewModel: QRViewModel) {
    // If either flow holds null, nothing is drawn and the screen stays blank until both have
    // values.
    val item = viewModel.previewItem.collectAsState().value ?: return
    val payload = viewModel.parsedPayload.collectAsState().value ?: return
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(item.title, style = MaterialTheme.typography.titleLarge)
        // Below the type, the payload rows and then the raw text are listed, dropping any row with
        // an empty value. So an open network shows no Password row, while Hidden, always Yes or
        // No, stays.
        Text(payload.type.label, color = MaterialTheme.colorScheme.primary)
        (fields(payload) + ("Raw text" to item.rawContent)).filter { it.second.isNotEmpty() }.forEach { (label, value) ->
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copy and Share use the stored raw text, not the parsed fields.
            Button(onClick = { viewModel.copyToClipboard(item.rawContent) }) { Text("Copy") }
            Button(onClick = { viewModel.shareText(context, item.rawContent) }) { Text("Share") }
            if (payload is ParsedPayload.Url) {
                // Links open only on this tap.
                Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payload.url))) }) { Text("Open") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label follows the entity's current isFavorite flag.
            OutlinedButton(onClick = { viewModel.toggleFavorite(item) }) { Text(if (item.isFavorite) "Unfavourite" else "Favourite") }
            OutlinedButton(onClick = { viewModel.deleteHistoryItem(item) }) { Text("Delete") }
        }
    }
}

/**
 * A when on is-checks with no else, so each ParsedPayload subtype needs a branch here; a new
 * subtype fails to compile until one is added.
 */
private fun fields(payload: ParsedPayload): List<Pair<String, String>> = when (payload) {
    is ParsedPayload.Url -> listOf("URL" to payload.url)
    is ParsedPayload.Wifi -> listOf(
        "SSID" to payload.ssid,
        "Password" to payload.password,
        "Security" to payload.securityType,
        "Hidden" to if (payload.isHidden) "Yes" else "No",
    )
    is ParsedPayload.Contact -> listOf(
        "Name" to payload.name,
        "Phone" to payload.phone,
        "Email" to payload.email,
        "Organisation" to payload.organization,
    )
    is ParsedPayload.Email -> listOf("Email" to payload.email, "Subject" to payload.subject, "Body" to payload.body)
    is ParsedPayload.Phone -> listOf("Phone number" to payload.number)
    is ParsedPayload.Sms -> listOf("Number" to payload.number, "Message" to payload.message)
    is ParsedPayload.Text -> listOf("Text" to payload.content)
    is ParsedPayload.Other -> listOf("Content" to payload.content, "Format" to payload.formatName)
}
