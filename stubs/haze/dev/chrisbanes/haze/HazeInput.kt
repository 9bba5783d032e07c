// Stand-in for the Haze 2.x name `HazeInput` that the design system imports: the 2.x blur module is not
// served, so the blur goes through haze-jvm 1.7.3 (see blur/HazeBlur.kt).
package dev.chrisbanes.haze

/** What a blur reads from: here only the sources registered on a [HazeState]. */
sealed interface HazeInput {
    class Sources(val state: HazeState) : HazeInput
}
