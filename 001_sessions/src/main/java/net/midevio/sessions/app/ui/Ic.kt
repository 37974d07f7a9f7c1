/*
 * Maps short app-level names to fixed Material Outlined vector icons, so callers pick icons
 * through one object rather than importing each Material icon themselves. Every property is a
 * read-only val, set once when the object is first accessed. Four of them (chat, queues, left and
 * right) use the AutoMirrored variants, which Compose flips horizontally in right-to-left layouts;
 * all others keep one orientation whatever the layout direction.
 */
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
import androidx.compose.material.icons.outlined.Download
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
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's vector-icon set: Material Outlined icons under short app-level names.
 */
object Ic {
    /**
     * AutoMirrored variant: in a right-to-left layout the speech-bubble glyph is drawn flipped,
     * while terminal below stays unflipped.
     */
    val chat: ImageVector = Icons.AutoMirrored.Outlined.Chat
    val terminal: ImageVector = Icons.Outlined.Terminal

    val mic: ImageVector = Icons.Outlined.Mic
    val copy: ImageVector = Icons.Outlined.ContentCopy
    val check: ImageVector = Icons.Outlined.Check
    val x: ImageVector = Icons.Outlined.Close
    val camera: ImageVector = Icons.Outlined.PhotoCamera
    val link: ImageVector = Icons.Outlined.Link
    /**
     * Send is drawn as a plain upward arrow, not a dedicated send glyph; changing this value
     * changes the look of every caller that reads send.
     */
    val send: ImageVector = Icons.Outlined.ArrowUpward

    val login: ImageVector = Icons.Outlined.Login
    val zap: ImageVector = Icons.Outlined.Bolt
    val filter: ImageVector = Icons.Outlined.Tune
    val attach: ImageVector = Icons.Outlined.AttachFile
    val key: ImageVector = Icons.Outlined.Key
    val people: ImageVector = Icons.Outlined.People
    /**
     * Uses the AutoMirrored list glyph so its lines sit on the reading-start side in right-to-left
     * layouts.
     */
    val queues: ImageVector = Icons.AutoMirrored.Outlined.List
    val mail: ImageVector = Icons.Outlined.Email
    val gates: ImageVector = Icons.Outlined.Gavel
    val recover: ImageVector = Icons.Outlined.Restore
    val bell: ImageVector = Icons.Outlined.Notifications
    val brain: ImageVector = Icons.Outlined.Psychology
    val more: ImageVector = Icons.Outlined.MoreHoriz

    val rocket: ImageVector = Icons.Outlined.RocketLaunch
    val expand: ImageVector = Icons.Outlined.OpenInFull
    val play: ImageVector = Icons.Outlined.PlayArrow
    val pause: ImageVector = Icons.Outlined.Pause
    val trash: ImageVector = Icons.Outlined.Delete
    val refresh: ImageVector = Icons.Outlined.Refresh
    /**
     * clock maps to Schedule, the Material clock-face icon.
     */
    val clock: ImageVector = Icons.Outlined.Schedule
    val download: ImageVector = Icons.Outlined.Download
    val share: ImageVector = Icons.Outlined.Share

    /**
     * Both horizontal arrows mirror with layout direction, so in a right-to-left layout left is
     * drawn pointing right; a caller that needs a fixed on-screen direction cannot rely on these
     * names.
     */
    val left: ImageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft
    val right: ImageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight
    /**
     * The vertical arrows use the plain Outlined variants, since a horizontal mirror would not
     * change them.
     */
    val up: ImageVector = Icons.Outlined.KeyboardArrowUp
    val down: ImageVector = Icons.Outlined.KeyboardArrowDown
}
