package com.elredex.core.designsystem.glass

import dev.chrisbanes.haze.blur.HazeBlurStyle

/**
 * Wraps the Haze [HazeBlurStyle] used to render a glass surface's blur.
 */
internal class BlurSpec(
    val style: HazeBlurStyle,
)
