/*
 * Builds the app's Material 3 colour schemes from the brand palette. The light scheme uses royal
 * as primary and ice as primary container, on Frost and white surfaces. Error colours are also
 * brand blues, so there is no red anywhere. An extension turns any scheme into a pure-black OLED
 * variant. Extended colours for live badges and progress tracks are defined for each mode.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// Colour rule of the brand: blue, black and white only (see C0reBrand).

val c0reLightColorScheme: ColorScheme = lightColorScheme(
    primary = C0reBrand.royal,
    onPrimary = Color.White,
    primaryContainer = C0reBrand.ice,
    onPrimaryContainer = C0reBrand.deepBlue,
    secondary = C0reBrand.azure,
    onSecondary = Color.White,
    secondaryContainer = C0reBrand.Frost,
    onSecondaryContainer = C0reBrand.deepBlue,
    tertiary = C0reBrand.sky,
    onTertiary = C0reBrand.Abyss,
    background = C0reBrand.Frost,
    onBackground = C0reBrand.Abyss,
    surface = Color.White,
    onSurface = C0reBrand.Abyss,
    surfaceVariant = C0reBrand.Gray100,
    onSurfaceVariant = C0reBrand.Gray700,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = C0reBrand.Frost,
    surfaceContainer = C0reBrand.Gray100,
    surfaceContainerHigh = C0reBrand.ice,
    surfaceContainerHighest = C0reBrand.Gray300,
    outline = C0reBrand.Gray500,
    outlineVariant = C0reBrand.Gray300,
    error = C0reBrand.deepBlue,
    onError = Color.White,
)

/**
 * The dark scheme moves every role one step: azure becomes primary, deepBlue fills the primary
 * container, and Abyss is the background. Errors use sky with Abyss text. Both
 * surfaceContainerHigh and surfaceContainerHighest are Gray700, so those two levels look the same.
 */
val c0reDarkColorScheme: ColorScheme = darkColorScheme(
    primary = C0reBrand.azure,
    onPrimary = Color.White,
    primaryContainer = C0reBrand.deepBlue,
    onPrimaryContainer = C0reBrand.ice,
    secondary = C0reBrand.sky,
    onSecondary = C0reBrand.Abyss,
    secondaryContainer = C0reBrand.Midnight,
    onSecondaryContainer = C0reBrand.ice,
    tertiary = C0reBrand.royal,
    onTertiary = Color.White,
    background = C0reBrand.Abyss,
    onBackground = C0reBrand.Frost,
    surface = C0reBrand.Midnight,
    onSurface = C0reBrand.Frost,
    surfaceVariant = C0reBrand.Gray900,
    onSurfaceVariant = C0reBrand.Gray300,
    surfaceContainerLowest = C0reBrand.Abyss,
    surfaceContainerLow = C0reBrand.Midnight,
    surfaceContainer = C0reBrand.Gray900,
    surfaceContainerHigh = C0reBrand.Gray700,
    surfaceContainerHighest = C0reBrand.Gray700,
    outline = C0reBrand.Gray500,
    outlineVariant = C0reBrand.Gray700,
    error = C0reBrand.sky,
    onError = C0reBrand.Abyss,
)

/** The scheme with pure-black background and surfaces, for OLED panels. */
fun ColorScheme.withOledBlack(): ColorScheme = copy(
    background = Color.Black,
    surface = Color.Black,
    surfaceContainerLowest = Color.Black,
    surfaceContainerLow = Color.Black,
    surfaceContainer = Color.Black,
    surfaceDim = Color.Black,
)

/**
 * Live uses royal, the light primary, so live badges match primary buttons. The progress track is
 * Gray300, the same grey as the light outlineVariant.
 */
val lightExtendedColors = C0reExtendedColors(
    live = C0reBrand.royal,
    onLive = Color.White,
    liveIndicator = Color.White,
    brandGradient = C0reBrand.Gradient,
    progressTrack = C0reBrand.Gray300,
)

/**
 * Live uses azure, the dark primary. The track is Gray700, matching the dark outlineVariant.
 */
val darkExtendedColors = C0reExtendedColors(
    live = C0reBrand.azure,
    onLive = Color.White,
    liveIndicator = Color.White,
    brandGradient = C0reBrand.Gradient,
    progressTrack = C0reBrand.Gray700,
)
