/*
 * Gives screens one place to get icon vectors by role, with each property a getter that returns
 * the matching rounded Material icon. Because every entry is a get() accessor rather than a stored
 * val, the object holds no icons of its own, and each read goes straight to the library's
 * Icons.Rounded or Icons.AutoMirrored.Rounded accessor. Changing the icon for a role app-wide
 * means editing one line here.
 */
package com.elredex.core.designsystem.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.ui.graphics.vector.ImageVector

/** Rounded-style icon set. */
object C0reIcons {
    /**
     * Callers depend on the property names, not on the Material icon names, so the icon behind a
     * role can be swapped without touching any screen.
     */
    val home: ImageVector get() = Icons.Rounded.Home
    val liveTv: ImageVector get() = Icons.Rounded.LiveTv
    val movie: ImageVector get() = Icons.Rounded.Movie
    val search: ImageVector get() = Icons.Rounded.Search
    val settings: ImageVector get() = Icons.Rounded.Settings
    val play: ImageVector get() = Icons.Rounded.PlayArrow
    val pause: ImageVector get() = Icons.Rounded.Pause
    val favorite: ImageVector get() = Icons.Rounded.Favorite
    /**
     * Outline partner of favorite, taken from the same rounded family so the filled and empty
     * forms share one shape.
     */
    val favoriteOutline: ImageVector get() = Icons.Rounded.FavoriteBorder
    /**
     * Record is drawn as the filled dot FiberManualRecord, not as a dedicated record glyph.
     */
    val record: ImageVector get() = Icons.Rounded.FiberManualRecord
    val cast: ImageVector get() = Icons.Rounded.Cast
    val pip: ImageVector get() = Icons.Rounded.PictureInPictureAlt
    val subtitles: ImageVector get() = Icons.Rounded.Subtitles
    val audio: ImageVector get() = Icons.Rounded.Audiotrack
    val speed: ImageVector get() = Icons.Rounded.Speed
    val timer: ImageVector get() = Icons.Rounded.Timer
    val zoom: ImageVector get() = Icons.Rounded.ZoomIn
    /**
     * Only this entry comes from the AutoMirrored set, so in a right-to-left layout the arrow
     * flips to point right; every other icon here keeps the same orientation in both directions.
     */
    val back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val close: ImageVector get() = Icons.Rounded.Close
    val add: ImageVector get() = Icons.Rounded.Add
    val edit: ImageVector get() = Icons.Rounded.Edit
    val delete: ImageVector get() = Icons.Rounded.Delete
    val lock: ImageVector get() = Icons.Rounded.Lock
    val refresh: ImageVector get() = Icons.Rounded.Refresh
    val download: ImageVector get() = Icons.Rounded.Download
    val qr: ImageVector get() = Icons.Rounded.QrCode2
    val profile: ImageVector get() = Icons.Rounded.AccountCircle
    val info: ImageVector get() = Icons.Rounded.Info
    /**
     * Warning shows the circled exclamation outline ErrorOutline rather than Material's triangle
     * Warning icon.
     */
    val warning: ImageVector get() = Icons.Rounded.ErrorOutline
    /**
     * The programme guide role is shown as the CalendarMonth glyph.
     */
    val epg: ImageVector get() = Icons.Rounded.CalendarMonth
    val category: ImageVector get() = Icons.Rounded.Category
    val check: ImageVector get() = Icons.Rounded.Check
    val kids: ImageVector get() = Icons.Rounded.ChildCare
    /**
     * Series uses VideoLibrary, so it looks different from movie, which uses the Movie icon.
     */
    val series: ImageVector get() = Icons.Rounded.VideoLibrary
}
