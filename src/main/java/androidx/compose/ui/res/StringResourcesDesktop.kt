/*
 * Routes Compose string and plural lookups to DesktopStrings, which resolves ids through the
 * design system's R and its classpath strings.xml files.
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

// Desktop implementations of androidx.compose.ui.res string resources, resolved through
// DesktopStrings.

@Composable
@ReadOnlyComposable
fun stringResource(id: Int): String = DesktopStrings.get(id)

@Composable
@ReadOnlyComposable
fun stringResource(id: Int, vararg formatArgs: Any): String = DesktopStrings.get(id, *formatArgs)

/**
 * count both picks the form (1 gives "one", anything else "other") and is the only format
 * argument, so a "%d" in the text prints it.
 */
@Composable
@ReadOnlyComposable
fun pluralStringResource(id: Int, count: Int): String = DesktopStrings.plural(id, count, count)

/**
 * Here count only picks the form, and formatArgs alone fill the placeholders.
 */
@Composable
@ReadOnlyComposable
fun pluralStringResource(id: Int, count: Int, vararg formatArgs: Any): String = DesktopStrings.plural(id, count, *formatArgs)
