/*
 * Renders design-system components under C0reTheme in a Compose UI test and checks them through
 * semantics, text nodes and captured pixels. The virtual mainClock is advanced so that animations
 * settle before each capture. Visual effects are measured by counting pixels of one known colour
 * before and after focus or a press. The last test reads string resources with no theme and checks
 * the text returned for ids that have none.
 */
package com.elredex.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.AmbientBackground
import com.elredex.core.designsystem.component.InfoBadge
import com.elredex.core.designsystem.component.LiveBadge
import com.elredex.core.designsystem.component.ProgressStrip
import com.elredex.core.designsystem.component.SkeletonRow
import com.elredex.core.designsystem.component.pressScale
import com.elredex.core.designsystem.component.skeleton
import com.elredex.core.designsystem.focus.FOCUS_SCALE
import com.elredex.core.designsystem.focus.c0reFocusIndication
import kotlin.math.abs
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.C0reThemeMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class FeedbackAndStringsTest {

    /**
     * Counts only pixels exactly equal to the colour, over every column and row. Anti-aliased
     * edges in another shade are not counted.
     */
    private fun ImageBitmap.count(color: Color): Int = toPixelMap().let { map ->
        (0 until width).sumOf { x -> (0 until height).count { y -> map[x, y] == color } }
    }

    @Test
    fun `badges, progress strip and skeletons`() = runComposeUiTest {
        setContent {
            C0reTheme {
                Column {
                    LiveBadge()
                    InfoBadge("4K")
                    // A progress of 1.5 must be reported as 1 within 0..1, so values above the
                    // range are clamped.
                    ProgressStrip(1.5f, modifier = Modifier.testTag("strip"))
                    // skeleton() hides its content by default, and visible = false shows it.
                    Box(Modifier.skeleton()) { Text("Verborgen") }
                    Box(Modifier.skeleton(visible = false)) { Text("Sichtbar") }
                    SkeletonRow(modifier = Modifier.testTag("row"), count = 2)
                }
            }
        }
        mainClock.advanceTimeBy(500)
        onNodeWithText("LIVE").assertExists()
        onNodeWithText("4K").assertExists()
        onNodeWithTag("strip").assert(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(1f, 0f..1f)))
        onNodeWithText("Verborgen").assertDoesNotExist()
        onNodeWithText("Sichtbar").assertExists()
        // Test clocks stop infinite animations, so the shimmer is not followed here; the placeholders draw their fill.
        val row = onNodeWithTag("row").captureToImage().toPixelMap()
        // Checks the middle row of the capture for at least one mostly opaque pixel that is not
        // white, which the placeholder fill provides.
        assertTrue((0 until row.width).any { x -> row[x, row.height / 2].let { it.alpha > 0.5f && it != Color.White } }, "placeholders drawn")
    }

    @Test
    fun `focus ring, press scale and ambient background draw`() = runComposeUiTest {
        // Pure green marks the content, so its pixel count measures how much of the box is
        // visible.
        val marker = Color(0xFF00FF00)
        setContent {
            C0reTheme(themeMode = C0reThemeMode.LIGHT) {
                Column {
                    // The 80 dp white frame with 10 dp padding leaves a white margin around the 60
                    // dp box, where the ring becomes visible.
                    Box(Modifier.testTag("focusFrame").size(80.dp).background(Color.White).padding(10.dp)) {
                        Box(Modifier.size(60.dp).c0reFocusIndication().focusable().background(marker).testTag("focus"))
                    }
                    val source = remember { MutableInteractionSource() }
                    Box(Modifier.testTag("pressFrame").size(80.dp).background(Color.White)) {
                        Box(
                            Modifier.size(80.dp).pressScale(source, pressedScale = 0.8f)
                                .clickable(interactionSource = source, indication = null) {}
                                .background(marker).testTag("press"),
                        )
                    }
                    AmbientBackground(Modifier.size(120.dp).testTag("ambient")) { Text("Vordergrund") }
                }
            }
        }
        mainClock.advanceTimeBy(500)
        val primary = C0reThemeTestColors.primary
        // Before focus no pixel has the ring colour, so any count afterwards comes from the ring.
        assertEquals(0, onNodeWithTag("focusFrame").captureToImage().count(primary))
        onNodeWithTag("focus").requestFocus()
        mainClock.advanceTimeBy(1_000)
        val framed = onNodeWithTag("focusFrame").captureToImage()
        assertTrue(framed.count(primary) > 100)
        // The ring stands on the scaled content's edge (10 dp in, less half of the 5 % growth), not outside it.
        val middle = framed.toPixelMap().let { map -> (0 until map.width).map { map[it, map.height / 2] } }
        // With the 5 % growth, 10 − 60 × 0.05 / 2 = 8.5 dp. The tolerance is 1.5 dp, converted to
        // pixels through density.density.
        val edge = with(density) { (10 - 60 * (FOCUS_SCALE - 1) / 2).dp.toPx() }
        assertEquals(edge, middle.indexOfFirst { it == primary }.toFloat(), 1.5f * density.density)

        // full is the marker count at rest. A scale of 0.8 leaves 0.8 × 0.8 = 0.64 of the area, so
        // the check below requires under 75 %.
        val full = onNodeWithTag("pressFrame").captureToImage().count(marker)
        onNodeWithTag("press").performTouchInput { down(center) }
        mainClock.advanceTimeBy(1_000)
        val pressed = onNodeWithTag("pressFrame").captureToImage().count(marker)
        assertTrue(pressed < full * 0.75, "pressed $pressed of $full")
        onNodeWithTag("press").performTouchInput { up() }
        mainClock.advanceTimeBy(1_000)
        // After release and settling the exact count returns, so the scale animates back to 1.
        assertEquals(full, onNodeWithTag("pressFrame").captureToImage().count(marker))

        onNodeWithText("Vordergrund").assertExists()
        val ambient = onNodeWithTag("ambient").captureToImage().toPixelMap()
        // Samples every sixth pixel in both directions and needs more than five distinct colours.
        val colours = (0 until ambient.width step 6).flatMap { x -> (0 until ambient.height step 6).map { y -> ambient[x, y] } }.toSet()
        assertTrue(colours.size > 5, "ambient blobs over the background")
        // The glows fade out smoothly: no hard circular edge between neighbouring pixels (below the text).
        val step = (ambient.height / 2 until ambient.height).maxOf { y ->
            (1 until ambient.width).maxOf { x -> ambient[x, y].let { c -> ambient[x - 1, y].let { p -> maxOf(abs(c.red - p.red), abs(c.green - p.green), abs(c.blue - p.blue)) } } }
        }
        // The largest channel step between horizontal neighbours in the lower half must stay under
        // 10 of 255.
        assertTrue(step < 10 / 255f, "largest step ${step * 255}")
    }

    @Test
    fun `strings resolve with arguments, and ids without text fall back`() = runComposeUiTest {
        val texts = mutableListOf<String>()
        setContent {
            texts += stringResource(R.string.c0re_profile_active, "Anna")
            texts += stringResource(R.string.c0re_multi_remove, "VLC")
            texts += stringResource(R.string.c0re_profile_sheet_title)
            // 42 is not a string id. The expected result below shows it falls back to "#42", and a
            // plural lookup on a plain string id yields "string/c0re_live".
            texts += stringResource(42)
            texts += pluralStringResource(R.string.c0re_live, 2)
        }
        // Only the first five entries are compared, because recomposition can run the content
        // block again and append more.
        assertEquals(listOf("Active profile: Anna", "Remove VLC", "Who's watching?", "#42", "string/c0re_live"), texts.take(5))
    }
}

/** The light scheme's primary, as the focus ring draws it. */
private object C0reThemeTestColors {
    val primary = com.elredex.core.designsystem.theme.c0reLightColorScheme.primary
}
