/*
 * Picks the Material 3 color scheme for the app and provides it to the content through
 * MaterialTheme. It uses the fixed emerald light or dark scheme, or the wallpaper-based dynamic
 * scheme when a caller asks for it and the platform supports it.
 */
package com.ralmelin.qrtools.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Light emerald primaries on near-black surfaces, with the darkest emerald as on-colors for
 * contrast.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Emerald400,
    secondary = Emerald300,
    tertiary = Emerald200,
    background = SlateDark900,
    surface = SlateDark800,
    onPrimary = Emerald900,
    onSecondary = Emerald900,
    onTertiary = Emerald900,
    onBackground = SlateLight200,
    onSurface = SlateLight100,
    surfaceVariant = SlateDark700,
    onSurfaceVariant = Color(0xFFCBD5E1),
    primaryContainer = Emerald800,
    onPrimaryContainer = Emerald100,
    secondaryContainer = SlateDark600,
    onSecondaryContainer = Emerald200,
    outline = Emerald700
)

/**
 * Dark emerald primaries with white on-colors, over white and near-white surfaces. The outline
 * uses the same literal color as the dark scheme's onSurfaceVariant.
 */
private val LightColorScheme = lightColorScheme(
    primary = Emerald700,
    secondary = Emerald600,
    tertiary = Emerald500,
    background = SlateLight50,
    surface = Color.White,
    onPrimary = Color.White,
    onSecondary = Color.White,
    onTertiary = Color.White,
    onBackground = SlateLight900,
    onSurface = SlateLight900,
    surfaceVariant = SlateLight100,
    onSurfaceVariant = SlateLight700,
    primaryContainer = Emerald100,
    onPrimaryContainer = Emerald900,
    secondaryContainer = Emerald50,
    onSecondaryContainer = Emerald800,
    outline = Color(0xFFCBD5E1)
)

/**
 * dynamicColor defaults to false, so the fixed emerald schemes apply unless a caller opts in;
 * darkTheme follows the system setting by default.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Only the dynamic schemes read the context.
    val context = LocalContext.current
    val colorScheme = when {
        // Wallpaper-based dynamic color needs API 31 (S); below that the fixed schemes are used
        // even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // Reached when dynamic color is off or unsupported; darkTheme alone then chooses between
        // the two fixed schemes.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // Only colors are set here; typography and shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
