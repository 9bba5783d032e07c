package com.elredex.core.designsystem.glass

import androidx.compose.runtime.Stable
import dev.chrisbanes.haze.HazeState

/**
 * The blur source for the glass surfaces defined in this package.
 *
 * This is a thin wrapper over Haze's HazeState.
 */
@Stable
class GlassState internal constructor(
    /** The underlying Haze state. */
    internal val haze: HazeState,
)
