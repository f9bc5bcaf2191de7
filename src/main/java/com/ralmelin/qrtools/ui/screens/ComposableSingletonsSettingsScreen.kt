/*
 * Holds the settings screen's fixed composable pieces as lambda properties of one object, so each
 * lambda is built once and the same instance is handed out on every read. The pieces are the top
 * bar, the offline privacy card body, the labels for two buttons, and the About section. Some
 * pieces plug others into slots: the top bar takes the title lambda, the app info row hands the
 * badge icon to a Surface, and the About body hands the credit label to another Surface. Colors
 * come from the theme's Emerald shades and from MaterialTheme, so the surface-based parts follow
 * the active color scheme.
 */
package com.ralmelin.qrtools.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.qrtools.ui.theme.Emerald100
import com.ralmelin.qrtools.ui.theme.Emerald700
import com.ralmelin.qrtools.ui.theme.Emerald900

/**
 * As a singleton, every property here is created once when the object is first used, and each
 * later read returns that same lambda.
 */
internal object ComposableSingletonsSettingsScreen {

    // ── TopAppBar ───────────────────────────────────────────────────────
    val settingsTitle: @Composable () -> Unit = {
        Text("Settings", fontWeight = FontWeight.Bold)
    }

    /**
     * The title slot gets the shared settingsTitle lambda, and the container color is set to the
     * theme surface color rather than the bar's default.
     */
    val settingsTopBar: @Composable () -> Unit = {
        CenterAlignedTopAppBar(
            title = settingsTitle,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        )
    }

    // ── Privacy Card ────────────────────────────────────────────────────
    val offlineCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            // Centering on the vertical axis lines up the 24dp icon with the 15sp heading.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription leaves the icon out of accessibility output, because
                // the heading next to it already says the same thing.
                Icon(Icons.Default.Security, contentDescription = null, tint = Emerald700)
                Spacer(Modifier.width(10.dp))
                Text(
                    "100% Offline & Private",
                    color = Emerald900,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(8.dp))
            // The three bullets are joined with newline characters into one Text, and the 18sp
            // line height gives the 13sp lines extra spacing.
            Text(
                text = "• Zero analytics, advertising SDKs, or cloud telemetry.\n" +
                    "• All barcode scanning and QR generation runs strictly on your device.\n" +
                    "• Scanned links are never opened automatically without your explicit action.",
                color = Emerald900,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }

    // ── Button labels ────────────────────────────────────────────────────
    val viewButtonText: @Composable RowScope.() -> Unit = {
        Text("View", color = Emerald700, fontWeight = FontWeight.SemiBold)
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons; unlike the View label,
     * this one keeps the normal font weight.
     */
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Close", color = Emerald700)
    }

    // ── About ────────────────────────────────────────────────────────────
    val qrBadgeIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // Inside the 40dp badge in appInfoRow, centering this 24dp icon leaves (40 − 24) / 2 =
            // 8dp on each side.
            Icon(
                Icons.Default.QrCode2,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Emerald700
            )
        }
    }

    val appInfoRow: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 40dp size with CircleShape turns the Surface into a round badge, and
            // qrBadgeIcon fills it as its content.
            Surface(
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = Emerald100,
                content = qrBadgeIcon
            )
            Spacer(Modifier.width(12.dp))
            // The name and version are stacked, and the version uses onSurfaceVariant to stay
            // visually secondary.
            Column {
                Text(
                    "Indic QR",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Version 1.0.0",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }

    val creditLabel: @Composable () -> Unit = {
        Text(
            "An App From Northwind Apps",
            modifier = Modifier.padding(vertical = 12.dp),
            color = Emerald700,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    val aboutContent: @Composable () -> Unit = {
        Column {
            Text(
                text = "A high-speed, privacy-first Emerald QR & Barcode suite built with modern " +
                    "Jetpack Compose, CameraX, and ZXing.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(16.dp))
            // The Surface spans the full width of the column with 8dp rounded corners, which puts
            // a tinted band behind the credit label.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                content = creditLabel
            )
            Spacer(Modifier.height(12.dp))
            // fillMaxWidth matters here, because TextAlign.Center can only center this small
            // caption across the column if the Text spans that whole width.
            Text(
                "Designed & developed autonomously according to Northwind Apps offline-first standards.",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
