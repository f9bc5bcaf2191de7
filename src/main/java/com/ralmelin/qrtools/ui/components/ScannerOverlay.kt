/*
 * Stateless control layer drawn over the camera preview. The torch state comes in as a parameter
 * and every tap goes out through a callback, so the caller owns the torch and the image-pick and
 * manual-entry actions.
 */
package com.ralmelin.qrtools.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The title on top; at the bottom the image picker, manual entry and the torch. */
@Composable
fun ScannerOverlay(isTorchOn: Boolean, onToggleTorch: () -> Unit, onPickImage: () -> Unit, onManualEntry: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(16.dp)) {
        // RoundedCornerShape(50) rounds the corners by 50 percent, giving a pill behind the title;
        // the translucent black keeps the white text readable over the camera image.
        Surface(
            modifier = Modifier.align(Alignment.TopCenter),
            shape = RoundedCornerShape(50),
            color = Color.Black.copy(alpha = 0.6f),
            content = ComposableSingletonsScannerOverlay.scannerTitle,
        )
        Row(
            Modifier.align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons take their content from the shared singletons object instead of
            // building new lambdas here.
            FilledIconButton(onClick = onPickImage, content = ComposableSingletonsScannerOverlay.pickImageIcon)
            FilledTonalButton(onClick = onManualEntry, content = ComposableSingletonsScannerOverlay.manualEntryLabel)
            FilledIconButton(onClick = onToggleTorch) {
                // The icon and its description show the action a tap takes, so FlashOff appears
                // while the torch is on.
                Icon(
                    if (isTorchOn) Icons.Default.FlashOff else Icons.Default.FlashOn,
                    contentDescription = if (isTorchOn) "Turn torch off" else "Turn torch on",
                )
            }
        }
    }
}
