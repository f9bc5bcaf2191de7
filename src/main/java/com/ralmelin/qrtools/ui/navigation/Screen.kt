/*
 * Defines the app's destinations, each pairing a navigation route string with a display title and
 * an icon. Because the class is sealed, a when over Screen can be exhaustive.
 */
package com.ralmelin.qrtools.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    /**
     * Preview reuses Scanner's QrCodeScanner icon but has its own route.
     */
    data object Generator : Screen("generator", "Create", Icons.Default.Create)
    data object Scanner : Screen("scanner", "Scan", Icons.Default.QrCodeScanner)
    data object History : Screen("history", "History", Icons.Default.History)
    data object Settings : Screen("settings", "Settings", Icons.Default.Settings)
    
    // Navigation routes
    data object Preview : Screen("preview", "Result", Icons.Default.QrCodeScanner)
}
