/*
 * Builds one fixed light colour scheme from the palette below and applies it through
 * MaterialTheme, so composables inside GroundTruthTheme read these colours.
 */
package com.mivolia.groundtruth.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Paper = Color(0xFFF3EFE4)
val PaperDark = Color(0xFFE7E1D4)
val Ink = Color(0xFF1F1C16)
val Muted = Color(0xFF6B6558)
val Sage = Color(0xFF2F4F3E)
val SageSoft = Color(0xFF4A6B58)
val Danger = Color(0xFF8A3A2E)

/**
 * Paper serves as both background and surface, and as the content colour on primary, secondary and
 * error fills.
 */
private val Scheme = lightColorScheme(
    primary = Sage,
    onPrimary = Paper,
    secondary = SageSoft,
    onSecondary = Paper,
    background = Paper,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    surfaceVariant = PaperDark,
    onSurfaceVariant = Muted,
    error = Danger,
    onError = Paper,
    outline = Muted,
)

/**
 * Only colours are overridden; typography and shapes stay at MaterialTheme defaults.
 */
@Composable
fun GroundTruthTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = Scheme, content = content)
