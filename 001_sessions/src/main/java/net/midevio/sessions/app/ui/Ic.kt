package net.midevio.sessions.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's vector-icon set: Material Outlined icons under short app-level names.
 */
object Ic {
    /**
     * Icons taken from Icons.AutoMirrored flip horizontally in right-to-left layouts; the plain
     * Outlined icons draw the same in either direction.
     */
    val Chat: ImageVector = Icons.AutoMirrored.Outlined.Chat
    val Terminal: ImageVector = Icons.Outlined.Terminal

    val Mic: ImageVector = Icons.Outlined.Mic
    val Copy: ImageVector = Icons.Outlined.ContentCopy
    val Check: ImageVector = Icons.Outlined.Check
    val X: ImageVector = Icons.Outlined.Close
    val Camera: ImageVector = Icons.Outlined.PhotoCamera
    val Link: ImageVector = Icons.Outlined.Link
    /**
     * Several names differ from the Material icon behind them, such as Send for ArrowUpward, X for
     * Close and Gates for Gavel, so search by the value when swapping an icon.
     */
    val Send: ImageVector = Icons.Outlined.ArrowUpward

    val Login: ImageVector = Icons.Outlined.Login
    val Zap: ImageVector = Icons.Outlined.Bolt
    val Filter: ImageVector = Icons.Outlined.Tune
    val Attach: ImageVector = Icons.Outlined.AttachFile
    val Key: ImageVector = Icons.Outlined.Key
    val People: ImageVector = Icons.Outlined.People
    /**
     * Queues uses the mirrored List icon, so its bullets follow the layout direction.
     */
    val Queues: ImageVector = Icons.AutoMirrored.Outlined.List
    val Mail: ImageVector = Icons.Outlined.Email
    val Gates: ImageVector = Icons.Outlined.Gavel
    val Recover: ImageVector = Icons.Outlined.Restore
    val Bell: ImageVector = Icons.Outlined.Notifications
    val Brain: ImageVector = Icons.Outlined.Psychology
    val More: ImageVector = Icons.Outlined.MoreHoriz

    val Rocket: ImageVector = Icons.Outlined.RocketLaunch
    val Expand: ImageVector = Icons.Outlined.OpenInFull
    val Play: ImageVector = Icons.Outlined.PlayArrow
    val Pause: ImageVector = Icons.Outlined.Pause
    val Trash: ImageVector = Icons.Outlined.Delete
    val Refresh: ImageVector = Icons.Outlined.Refresh

    /**
     * Left and Right use mirrored arrows, so each points the other way in a right-to-left layout;
     * Up and Down are never flipped.
     */
    val Left: ImageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft
    val Right: ImageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight
    val Up: ImageVector = Icons.Outlined.KeyboardArrowUp
    val Down: ImageVector = Icons.Outlined.KeyboardArrowDown
}
