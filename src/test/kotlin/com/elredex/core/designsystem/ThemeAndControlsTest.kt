/*
 * Renders theme tokens, glass surfaces and basic controls in Compose UI tests and checks them
 * through recorded values, semantics and captured pixels. The theme test reads tokens inside the
 * composition and switches mode and OLED flags between frames to watch them change. The glass test
 * puts a blurred surface and a source-less card side by side over the same blue and compares
 * sampled pixels. The controls test clicks buttons, chips, tabs and navigation items and checks a
 * right-to-left layout by comparing pixels from opposite ends.
 */
package com.elredex.core.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.foundation.background
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.designsystem.component.GlassNavBar
import com.elredex.core.designsystem.component.GlassNavItem
import com.elredex.core.designsystem.component.GlassNavRail
import com.elredex.core.designsystem.component.GlassSegmentedTabs
import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.glass.GlassDefaults
import com.elredex.core.designsystem.glass.GlassSurface
import com.elredex.core.designsystem.glass.GlassThickness
import com.elredex.core.designsystem.glass.glassSource
import com.elredex.core.designsystem.glass.rememberGlassState
import com.elredex.core.designsystem.theme.C0reBrand
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.C0reThemeMode
import com.elredex.core.designsystem.theme.c0reDarkColorScheme
import com.elredex.core.designsystem.theme.c0reLightColorScheme
import com.elredex.core.designsystem.theme.tabularNumbers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ThemeAndControlsTest {

    @Test
    fun `theme gives light, dark and oled schemes and its tokens`() = runComposeUiTest {
        // Mode and OLED flag are snapshot state, so changing them later recomposes the theme.
        var mode by mutableStateOf(C0reThemeMode.LIGHT)
        var oled by mutableStateOf(false)
        // Plain variable rewritten on each composition; it always holds the tokens from the latest
        // frame.
        var seen = emptyList<Any>()
        setContent {
            C0reTheme(themeMode = mode, oledBlack = oled, glassEnabled = true) {
                // Tokens must be read inside the content lambda, where C0reTheme provides them.
                seen = listOf(
                    C0reTheme.colors.background, C0reTheme.glass.isDark, C0reTheme.extendedColors.live,
                    C0reTheme.radii.m, C0reTheme.shapes.medium, C0reTheme.typography.bodyLarge.tabularNumbers().fontFeatureSettings!!,
                )
            }
        }
        // Lets the first composition run before the recorded tokens are inspected.
        mainClock.advanceTimeBy(1_000)
        // Only the first four values are compared, so the shape at index 4 is recorded but never
        // checked.
        assertEquals(listOf(c0reLightColorScheme.background, false, C0reBrand.royal, 16.dp), seen.take(4))
        // tabularNumbers sets the "tnum" font feature on the text style.
        assertEquals("tnum", seen[5])
        mode = C0reThemeMode.DARK
        mainClock.advanceTimeBy(1_000)
        // Dark mode flips glass.isDark and swaps the live colour from royal to azure.
        assertEquals(listOf(c0reDarkColorScheme.background, true, C0reBrand.azure), seen.take(3))
        oled = true
        mainClock.advanceTimeBy(1_000)
        // The OLED flag in dark mode gives a pure black background.
        assertEquals(Color.Black, seen[0])
        mode = C0reThemeMode.LIGHT
        mainClock.advanceTimeBy(1_000)
        // The OLED flag is still true here, yet light mode keeps its normal background.
        assertEquals(c0reLightColorScheme.background, seen[0])
    }

    @Test
    fun `glass surface blurs with a source and falls back to a plain fill without one`() = runComposeUiTest {
        // Read in the composition so the assertion compares against the theme's own fallback
        // colour.
        var fallback = Color.Unspecified
        setContent {
            C0reTheme(themeMode = C0reThemeMode.DARK) {
                // One state is shared: glassSource registers the royal box with it and
                // GlassSurface draws from it.
                val state = rememberGlassState()
                fallback = GlassDefaults.style(GlassThickness.Regular).fallbackColor
                // Two 80 dp cells side by side, each with the same royal blue underneath.
                androidx.compose.foundation.layout.Row {
                    Box(Modifier.size(80.dp)) {
                        Box(Modifier.size(80.dp).glassSource(state).background(C0reBrand.royal))
                        GlassSurface(state = state, modifier = Modifier.size(80.dp).testTag("blurred")) {}
                    }
                    Box(Modifier.size(80.dp).background(C0reBrand.royal)) {
                        // The card gets no glass state, so it has no source to blur and uses its
                        // plain fill.
                        GlassCard(modifier = Modifier.size(80.dp).testTag("plain"), onClick = {}) { Text("Karte") }
                    }
                }
            }
        }
        mainClock.advanceTimeBy(1_000)
        // Samples the pixel at half the width and three quarters of the height; on an 80 dp node
        // that is 40 dp across and 60 dp down.
        fun centre(tag: String) = onNodeWithTag(tag).captureToImage().let { it.toPixelMap()[it.width / 2, it.height * 3 / 4] }
        val plain = centre("plain")
        val blurred = centre("blurred")
        // Without a source the opaque fallback hides the blue behind; with one the blue shows through.
        assertEquals(fallback.blue, plain.blue, 0.08f)
        // The blurred surface shows at least 0.3 more blue than the plain card; the message prints
        // both pixels if this fails.
        assertTrue(blurred.blue > plain.blue + 0.3f, "blurred $blurred, plain $plain")
        onNodeWithText("Karte").assertExists()
    }

    @Test
    fun `buttons click, disabled ones do not, chips tabs and navigation select`() = runComposeUiTest {
        // Plain counter, read only after the clicks.
        var clicks = 0
        var chip by mutableStateOf(false)
        var tab by mutableIntStateOf(0)
        var nav by mutableIntStateOf(0)
        val items = listOf(GlassNavItem("Start", Icons.Rounded.Home), GlassNavItem("Suche", Icons.Rounded.Search))
        setContent {
            C0reTheme {
                androidx.compose.foundation.layout.Column {
                    GlassButton(onClick = { clicks++ }) { Text("Los") }
                    // Adds 100 instead of 1, so a click that got through the disabled button would
                    // show as a jump of 100.
                    GlassButton(onClick = { clicks += 100 }, enabled = false) { Text("Aus") }
                    GlassChip(selected = chip, onClick = { chip = !chip }, label = "HD")
                    GlassSegmentedTabs(listOf("Live", "Filme"), selected = tab, onSelect = { tab = it })
                    GlassNavBar(items, selected = nav, onSelect = { nav = it })
                    GlassNavRail(items, selected = nav, onSelect = { nav = it })
                    // Only this tab row is laid out right to left; the other controls stay left to
                    // right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                        // Selected index 1 with a fixed 200 dp width makes the pixel positions
                        // below predictable.
                        GlassSegmentedTabs(listOf("Eins", "Zwei"), selected = 1, onSelect = {}, modifier = Modifier.width(200.dp).testTag("rtl"))
                    }
                }
            }
        }
        onNodeWithText("Los").performClick()
        onNodeWithText("Aus").assertIsNotEnabled().performClick()
        // Only the enabled button's click was counted.
        assertEquals(1, clicks)
        onNodeWithText("HD").performClick()
        assertTrue(chip)
        // Selecting a tab moves the selected semantics off the old tab as well as firing onSelect.
        onNodeWithText("Filme").performClick().assertIsSelected()
        onNodeWithText("Live").assertIsNotSelected()
        assertEquals(1, tab)
        // "Suche" appears in both the bar and the rail; index 1 is the later one in tree order,
        // the rail, which shares the nav state with the bar.
        onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString("Suche"))))[1].performClick()
        assertEquals(1, nav)
        // Right to left, the second tab stands on the left, and so does the pill under it.
        val rtl = onNodeWithTag("rtl").captureToImage().toPixelMap()
        // Compares pixels at one eighth and seven eighths of the width on the middle row (25 dp
        // and 175 dp of 200 dp); they differ because the pill sits under only one of the tabs.
        assertNotEquals(rtl[rtl.width / 8, rtl.height / 2], rtl[rtl.width * 7 / 8, rtl.height / 2])
    }
}
