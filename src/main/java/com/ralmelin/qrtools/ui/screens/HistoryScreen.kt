/*
 * History list with search, a filter and actions on each row. The search text, the filter and the
 * list are three view model flows collected as state. The field and chips write back through
 * setters, and the shown list is whatever historyList currently emits.
 */
package com.ralmelin.qrtools.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralmelin.qrtools.ui.components.ChoiceChips
import com.ralmelin.qrtools.ui.viewmodel.HistoryFilter
import com.ralmelin.qrtools.ui.viewmodel.QRViewModel

@Composable
fun HistoryScreen(viewModel: QRViewModel) {
    val items by viewModel.historyList.collectAsState()
    val filter by viewModel.historyFilter.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(query, viewModel::setSearchQuery, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
        // Chip labels come from the enum name, lower-cased with the first letter capitalised, so a
        // name like ABC reads Abc.
        ChoiceChips(HistoryFilter.entries, filter, { it.name.lowercase().replaceFirstChar(Char::uppercase) }, viewModel::setHistoryFilter)
        // Wipes everything at once, with no confirmation step.
        TextButton(onClick = viewModel::clearAllHistory) { Text("Clear all") }
        // The message shows whenever the emitted list is empty; the empty LazyColumn below still
        // composes.
        if (items.isEmpty()) Text("No history yet")
        LazyColumn {
            // Keying by the generated primary key keeps each row's identity when rows are added or
            // removed above it.
            items(items, key = { it.id }) { item ->
                ListItem(
                    headlineContent = { Text(item.title) },
                    supportingContent = { Text(item.subtitle) },
                    trailingContent = {
                        Row {
                            // The whole entity goes to the view model, not just its id.
                            IconButton(onClick = { viewModel.toggleFavorite(item) }) {
                                Icon(if (item.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = "Favourite")
                            }
                            IconButton(onClick = { viewModel.deleteHistoryItem(item) }) {
                                Icon(Icons.Default.Delete, contentDescription = "Delete")
                            }
                        }
                    },
                    modifier = Modifier.clickable { viewModel.showPreviewForHistoryItem(item) },
                )
            }
        }
    }
}
