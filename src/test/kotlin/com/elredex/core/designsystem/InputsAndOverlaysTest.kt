/*
 * Checks the design system's input controls and overlays under C0reTheme in a Compose UI test.
 * Test state lives in snapshot-backed vars outside setContent. The composables read that state,
 * and the assertions read back what the callbacks wrote. Touch, key and text input go through
 * semantics nodes, and mainClock or waitForIdle lets recomposition and animations settle before
 * each check.
 */
package com.elredex.core.designsystem

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.click
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassBottomSheet
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassDialog
import com.elredex.core.designsystem.component.GlassDropdownPill
import com.elredex.core.designsystem.component.GlassSlider
import com.elredex.core.designsystem.component.GlassSnackbarHost
import com.elredex.core.designsystem.component.GlassSwitch
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.component.GlassToast
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.C0reThemeMode
import com.elredex.core.designsystem.theme.c0reDarkColorScheme
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class, androidx.compose.material3.ExperimentalMaterial3Api::class)
class InputsAndOverlaysTest {

    @Test
    fun `switch toggles, slider drags, steps and finishes, secure text is masked`() = runComposeUiTest {
        var on by mutableStateOf(false)
        var row by mutableStateOf(false)
        var value by mutableFloatStateOf(0f)
        // A plain counter, not state: it only records how often onValueChangeFinished ran, once
        // per gesture or key press.
        var finished = 0
        var text by mutableStateOf("")
        setContent {
            C0reTheme(themeMode = C0reThemeMode.DARK) {
                Column {
                    GlassDropdownPill(text = "Deutsch", onClick = {})
                    GlassSwitch(checked = on, onCheckedChange = { on = it }, modifier = Modifier.testTag("switch"))
                    GlassToggleRow(label = "Untertitel", checked = row, onCheckedChange = { row = it })
                    // steps = 3 puts three stops between the ends of 0..1, so values snap to
                    // multiples of 0.25.
                    GlassSlider(
                        value = value, onValueChange = { value = it }, steps = 3,
                        onValueChangeFinished = { finished++ }, modifier = Modifier.width(300.dp).testTag("slider"),
                    )
                    GlassTextField(value = text, onValueChange = { text = it }, secure = true, modifier = Modifier.testTag("pin"))
                }
            }
        }
        onNodeWithTag("switch").assertIsOff().performClick().assertIsOn()
        assertTrue(on)
        onNodeWithText("Untertitel").performClick()
        assertTrue(row)
        // On the dark theme the row's label and the pill's summary take the theme's text colour, not black.
        for (label in listOf("Untertitel", "Deutsch")) {
            val layout = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the list with the node's text layout, whose style colour
            // is then compared with the dark scheme's onSurface.
            onNodeWithText(label).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            assertEquals(c0reDarkColorScheme.onSurface, layout.single().layoutInput.style.color, label)
        }

        // A swipe from the left edge to the right edge ends at the top stop, 1, and finishes
        // exactly once.
        onNodeWithTag("slider").performTouchInput { swipeRight(startX = left, endX = right) }
        assertEquals(1f, value)
        assertEquals(1, finished)
        // DirectionLeft moves one stop down, from 1 to 0.75, and counts as a second finish.
        onNodeWithTag("slider").requestFocus().performKeyInput { pressKey(Key.DirectionLeft) }
        assertEquals(0.75f, value, 0.001f)
        assertEquals(2, finished)
        // A click at 40 % of the width snaps to the nearest stop, since 0.4 lies closer to 0.5
        // than to 0.25.
        onNodeWithTag("slider").performTouchInput { click(center.copy(x = left + width * 0.4f)) }
        assertEquals(0.5f, value, 0.001f)

        // The secure field is found through its set-text action. waitForIdle lets the change reach
        // text before it is read.
        onNode(hasSetTextAction()).performTextInput("1234")
        waitForIdle()
        assertEquals("1234", text)
        // The masked field must expose the Password semantics key.
        onNode(hasSetTextAction()).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
    }

    @Test
    fun `dialog, bottom sheet, toast and snackbar show and act`() = runComposeUiTest {
        // The dialog starts shown, while the sheet is only added to composition later when sheet
        // turns true.
        var dialog by mutableStateOf(true)
        var sheet by mutableStateOf(false)
        var action = 0
        val snackbar = SnackbarHostState()
        setContent {
            C0reTheme {
                val scope = rememberCoroutineScope()
                Column {
                    GlassToast("Gespeichert", actionLabel = "Rückgängig", onAction = { action++ })
                    GlassSnackbarHost(snackbar)
                    // The button launches showSnackbar in the composition's scope because it is a
                    // suspending call that waits until the snackbar is dismissed.
                    GlassButton(onClick = { scope.launch { snackbar.showSnackbar("Verbindung verloren") } }) { Text("Melden") }
                }
                if (dialog) {
                    GlassDialog(
                        onDismiss = { dialog = false }, title = "Quelle löschen?", text = "Alle Kanäle gehen verloren.",
                        confirm = { GlassButton(onClick = { dialog = false }) { Text("Löschen") } },
                    )
                }
                if (sheet) GlassBottomSheet(onDismiss = { sheet = false }, title = { Text("Optionen") }) { Text("Sheet-Inhalt") }
            }
        }
        mainClock.advanceTimeBy(1_000)
        onNodeWithText("Alle Kanäle gehen verloren.").assertExists()
        // The confirm button sets dialog to false, which removes GlassDialog from composition.
        onNodeWithText("Löschen").performClick()
        waitForIdle()
        assertEquals(false, dialog)
        // Changing sheet outside setContent triggers recomposition, and the clock advance lets the
        // sheet's opening finish.
        sheet = true
        mainClock.advanceTimeBy(1_000)
        onNodeWithText("Sheet-Inhalt").assertExists()
        onNodeWithText("Optionen").assertExists()
        // Removing the sheet from composition must take its content away once the UI is idle.
        sheet = false
        waitForIdle()
        onNodeWithText("Sheet-Inhalt").assertDoesNotExist()

        onNodeWithText("Rückgängig").performClick()
        assertEquals(1, action)
        onNodeWithText("Melden").performClick()
        // The advance gives the launched coroutine time to post the snackbar before its text is
        // looked up.
        mainClock.advanceTimeBy(500)
        onNodeWithText("Verbindung verloren").assertExists()
    }
}
