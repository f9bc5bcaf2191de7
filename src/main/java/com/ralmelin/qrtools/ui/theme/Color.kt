/*
 * Declares the app palette as top-level Compose colours in three families: an Emerald scale, a
 * dark Slate set and a light Slate set.
 */
package com.ralmelin.qrtools.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is a 32-bit ARGB literal, and the leading FF gives full alpha, so every colour here
 * is opaque.
 */
val Emerald900 = Color(0xFF064E3B)
val Emerald800 = Color(0xFF065F46)
val Emerald700 = Color(0xFF047857)
val Emerald600 = Color(0xFF059669)
val Emerald500 = Color(0xFF10B981)
val Emerald400 = Color(0xFF34D399)
val Emerald300 = Color(0xFF6EE7B7)
val Emerald200 = Color(0xFFA7F3D0)
val Emerald100 = Color(0xFFD1FAE5)
val Emerald50 = Color(0xFFECFDF5)

val SlateDark900 = Color(0xFF09130F)
val SlateDark800 = Color(0xFF10201A)
val SlateDark700 = Color(0xFF192F26)
val SlateDark600 = Color(0xFF274338)

val SlateLight50 = Color(0xFFF8FAFC)
val SlateLight100 = Color(0xFFF1F5F9)
val SlateLight200 = Color(0xFFE2E8F0)
val SlateLight700 = Color(0xFF334155)
val SlateLight900 = Color(0xFF0F172A)
