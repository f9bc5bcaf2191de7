/*
 * Small reusable Compose controls: a single-choice chip group that works with any option type, and
 * a labelled switch row.
 */
package com.ralmelin.qrtools.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One chip an option, the selected one marked; chips that don't fit wrap to the next line.
 */
@Composable
fun <T> ChoiceChips(options: List<T>, selected: T?, label: (T) -> String = { it.toString() }, onSelect: (T) -> Unit) {
    // Options are compared with ==, so a selected value of null, or one not in options, marks no
    // chip.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

@Composable
fun LabeledSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the spare width, pushing the switch to the end of the
        // row.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
