/*
 * Shows the settings form. Each control reads a flow from QRViewModel and writes back through the
 * matching setter. The whole column scrolls, and an About dialog shows while the local showAbout
 * flag is true.
 */
package com.ralmelin.qrtools.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralmelin.qrtools.ui.components.ChoiceChips
import com.ralmelin.qrtools.ui.components.LabeledSwitch
import com.ralmelin.qrtools.ui.theme.Emerald50
import com.ralmelin.qrtools.ui.viewmodel.QRViewModel

@Composable
fun SettingsScreen(viewModel: QRViewModel) {
    val vibrate by viewModel.vibrateOnScan.collectAsState()
    val beep by viewModel.beepOnScan.collectAsState()
    val autoCopy by viewModel.autoCopyOnScan.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()
    val ecLevel by viewModel.defaultEcLevel.collectAsState()
    // Plain remember, so whether the dialog is open stays local to this composition and is not
    // kept in the view model.
    var showAbout by remember { mutableStateOf(false) }
    // The whole page scrolls, so the lower controls, such as the error-correction chips, may need
    // to be scrolled into view.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        ComposableSingletonsSettingsScreen.settingsTopBar()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The card's text is dark emerald in either theme, so its container stays light.
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Emerald50),
                content = ComposableSingletonsSettingsScreen.offlineCardContent,
            )
            LabeledSwitch("Vibrate on scan", vibrate, viewModel::setVibrate)
            LabeledSwitch("Beep on scan", beep, viewModel::setBeep)
            LabeledSwitch("Copy to clipboard on scan", autoCopy, viewModel::setAutoCopy)
            Text("Theme")
            ChoiceChips(listOf("SYSTEM", "LIGHT", "DARK"), themeMode, onSelect = viewModel::setThemeMode)
            Text("Default error correction")
            // Picking a level here also changes the generator's ecLevel; the activity test checks
            // this by picking H.
            ChoiceChips(listOf("L", "M", "Q", "H"), ecLevel, onSelect = viewModel::setDefaultEcLevel)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the info all the width that is left, which pushes the View
                // button to the end of the row.
                Box(Modifier.weight(1f)) { ComposableSingletonsSettingsScreen.appInfoRow() }
                TextButton(onClick = { showAbout = true }, content = ComposableSingletonsSettingsScreen.viewButtonText)
            }
        }
    }
    // Both dismissing and Close clear showAbout. The dialog has no title, only text content.
    if (showAbout) {
        AlertDialog(
            onDismissRequest = { showAbout = false },
            confirmButton = { TextButton(onClick = { showAbout = false }, content = ComposableSingletonsSettingsScreen.closeButtonText) },
            text = ComposableSingletonsSettingsScreen.aboutContent,
        )
    }
}
