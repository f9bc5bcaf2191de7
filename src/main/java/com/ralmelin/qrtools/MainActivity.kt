/*
 * Single activity that hosts the whole Compose UI and routes it by the view model's state. One
 * QRViewModel is obtained inside setContent, and its theme mode and current screen are collected
 * as Compose state, so any change there recomposes the tree. The bottom bar and the back key only
 * ask the view model to change screens. The content area then draws whichever screen the view
 * model reports.
 */
package com.ralmelin.qrtools

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.qrtools.ui.navigation.Screen
import com.ralmelin.qrtools.ui.screens.GeneratorScreen
import com.ralmelin.qrtools.ui.screens.HistoryScreen
import com.ralmelin.qrtools.ui.screens.PreviewScreen
import com.ralmelin.qrtools.ui.screens.ScannerScreen
import com.ralmelin.qrtools.ui.screens.SettingsScreen
import com.ralmelin.qrtools.ui.theme.AppTheme
import com.ralmelin.qrtools.ui.viewmodel.QRViewModel

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts on the splash theme; the app's own theme replaces it before any content.
        setTheme(R.style.Theme_App)
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() ties the instance to this activity, so the same view model and its state
            // outlive recompositions and configuration changes.
            val viewModel: QRViewModel = viewModel()
            val themeMode by viewModel.themeMode.collectAsState()
            val currentScreen by viewModel.currentScreen.collectAsState()
            // The view model returns false when it has nowhere to go back to, and only then does
            // the activity close.
            BackHandler { if (!viewModel.handleBackPress()) finish() }
            // Any theme mode other than DARK or LIGHT follows the system setting.
            AppTheme(darkTheme = when (themeMode) { "DARK" -> true; "LIGHT" -> false; else -> isSystemInDarkTheme() }) {
                Scaffold(bottomBar = {
                    NavigationBar {
                        // Preview has no bar item, so while it is shown no bar item is marked
                        // selected.
                        listOf(Screen.Generator, Screen.Scanner, Screen.History, Screen.Settings).forEach { screen ->
                            NavigationBarItem(
                                selected = currentScreen == screen,
                                onClick = { viewModel.navigateTo(screen) },
                                icon = { Icon(screen.icon, contentDescription = null) },
                                label = { Text(screen.title) },
                            )
                        }
                    }
                }) { padding ->
                    Box(Modifier.padding(padding)) {
                        // Each Screen value draws one screen with the shared view model; Preview
                        // can't be reached from the bar.
                        when (currentScreen) {
                            Screen.Generator -> GeneratorScreen(viewModel)
                            Screen.Scanner -> ScannerScreen(viewModel)
                            Screen.History -> HistoryScreen(viewModel)
                            Screen.Settings -> SettingsScreen(viewModel)
                            Screen.Preview -> PreviewScreen(viewModel)
                        }
                    }
                }
            }
        }
    }
}
