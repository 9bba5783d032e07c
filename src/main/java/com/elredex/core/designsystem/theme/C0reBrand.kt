package com.elredex.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand-Palette.
 *
 * Liquid-Glass-Farbregel: nur Blau, Schwarz, Weiss.
 * Akzentfarben sind als Blaustufen interpretiert; Rot/Coral nur als veraltete Aliase.
 */
object C0reBrand {
    val Abyss = Color(0xFF05070D)
    val Midnight = Color(0xFF0A1224)
    val deepBlue = Color(0xFF0B3D91)
    val royal = Color(0xFF1F6BFF)
    val azure = Color(0xFF3D8BFF)
    val sky = Color(0xFF7DB8FF)
    val ice = Color(0xFFE8F2FF)
    val Frost = Color(0xFFF5F9FF)
    val Gray100 = Color(0xFFEEF1F5)
    val Gray300 = Color(0xFFC5CAD3)
    val Gray500 = Color(0xFF8A92A0)
    val Gray700 = Color(0xFF4A505C)
    val Gray900 = Color(0xFF1A1D24)

    /** @see royal */
    @Deprecated("Farbregel Liquid Glass: nur Blau/Schwarz/Weiss", ReplaceWith("royal"))
    val CoreIndigo: Color get() = royal

    /** @see sky */
    @Deprecated("Farbregel Liquid Glass: nur Blau/Schwarz/Weiss", ReplaceWith("sky"))
    val Cyan: Color get() = sky

    /** @see ice */
    @Deprecated("Farbregel Liquid Glass: nur Blau/Schwarz/Weiss", ReplaceWith("ice"))
    val Coral: Color get() = ice

    /**
     * A getter that reads azure on every access, so callers still on this alias render blue with
     * no separate value.
     */
    @Deprecated("Farbregel Liquid Glass: nur Blau/Schwarz/Weiss", ReplaceWith("azure"))
    val LiveRed: Color get() = azure

    /**
     * Ordered dark to light; any gradient brush built from it follows this order.
     */
    val Gradient: List<Color> = listOf(deepBlue, royal, sky)
}
