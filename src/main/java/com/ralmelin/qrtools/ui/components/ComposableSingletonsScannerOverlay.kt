/*
 * Supplies three fixed pieces of scanner-overlay content as stored composable lambdas: a white
 * title label, an image-picker icon and a manual-entry row. Callers pass these values into content
 * slots. None of them takes parameters, so what they draw depends only on fixed strings, sizes and
 * the theme colour Emerald400.
 */
package com.ralmelin.qrtools.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.qrtools.ui.theme.Emerald400

/**
 * Holder for the non-capturing composable lambdas used by the scanner overlay,
 * so they are created once and shared across recompositions.
 */
internal object ComposableSingletonsScannerOverlay {
  // Title label shown on the scanner overlay
  internal val scannerTitle: @Composable () -> Unit = {
    Text(
        text = "Indic QR Scanner",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
  }

  /**
   * The icon shows no visible text, so this contentDescription is the only label screen readers
   * announce for it.
   */
  internal val pickImageIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Image,
        contentDescription = "Pick Image from Device")
  }

  /**
   * The RowScope receiver means this can only be invoked inside a Row-scoped slot, such as a
   * Material button's content, where the icon, the 8 dp spacer and the text are laid out left to
   * right.
   */
  internal val manualEntryLabel: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Keyboard,
        contentDescription = null, // decorative
        modifier = Modifier.size(18.dp),
        tint = Emerald400
    )
    Spacer(modifier = Modifier.size(8.dp))
    Text(
        text = "Enter / Paste Text Manually",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
  }
}
