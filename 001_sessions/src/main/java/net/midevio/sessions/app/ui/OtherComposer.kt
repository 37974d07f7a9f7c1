/*
 * Groups a session string, an optional ComposerAttach and an observable list of staged
 * attachments.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

class OtherComposer(val session: String, val attach: ComposerAttach?, val staged: SnapshotStateList<Attachment>)
