/*
 * Hook through which favourite changes reach a widget.
 */
package com.elredex.core.model

/** Told when the favourites change, so a home-screen widget can refresh. */
interface WidgetUpdater {
    suspend fun favoritesChanged()

    /** For platforms without widgets. */
    object None : WidgetUpdater {
        // Does nothing and returns at once.
        override suspend fun favoritesChanged() = Unit
    }
}
