/*
 * Supplies the desktop versions of shared UI helpers: back handling, file picking, window width,
 * file drop and cursors. Back handlers are pushed onto DesktopBack while composed and enabled, and
 * removed on dispose. File picking and drag-and-drop both keep only regular files and wrap each as
 * a LocalPickedFile before passing the list on. Callbacks are read through rememberUpdatedState,
 * so remembered lambdas and targets call the latest one without being rebuilt.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.input.ImeAction
import java.awt.Cursor
import java.awt.FileDialog
import java.awt.Frame
import java.awt.datatransfer.DataFlavor
import java.io.File
import net.midevio.sessions.app.PickedFile

/** On desktop every key event is treated as coming from a hardware keyboard. */
internal val androidx.compose.ui.input.key.KeyEvent.isHardwareKey: Boolean get() = true

@Composable
internal fun PlatformBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    // Keyed on enabled, so toggling it disposes the old handler and pushes a fresh one only while
    // enabled; a changed onBack needs no re-registration.
    DisposableEffect(enabled) {
        val handler: () -> Unit = { currentOnBack() }
        if (enabled) DesktopBack.push(handler)
        onDispose { DesktopBack.remove(handler) }
    }
}

/** The IME action is not forced on desktop; the content is shown as is. */
@Composable
internal fun ForceImeAction(action: ImeAction, content: @Composable () -> Unit) {
    content()
}

/** Returns a callback that opens a native multi-select file dialog. */
@Composable
internal fun rememberFilePicker(onPicked: (List<PickedFile>) -> Unit): () -> Unit {
    val cb by rememberUpdatedState(onPicked)
    return remember {
        {
            val dialog = FileDialog(null as Frame?, "Attach files", FileDialog.LOAD)
            dialog.isMultipleMode = true
            // Showing the modal dialog blocks until it closes, so files are read only after a
            // choice or cancel; orEmpty turns a null result into an empty list.
            dialog.isVisible = true
            cb(dialog.files.orEmpty().filter { it.isFile }.map(::LocalPickedFile))
        }
    }
}

/** Window width in dp. */
@Composable
internal fun screenWidthDp(): Int {
    val info = LocalWindowInfo.current
    val density = LocalDensity.current
    // containerSize is in pixels; for example 1500 px at density 2.0 gives 750 dp, and toInt
    // truncates any fraction.
    return (info.containerSize.width / density.density).toInt()
}

/**
 * Accepts files dragged from the OS onto this element; [onHover] reports whether a drag
 * is over it and [onDrop] receives the dropped regular files.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun Modifier.fileDropTarget(
    onHover: (Boolean) -> Unit,
    onDrop: (List<PickedFile>) -> Unit,
): Modifier {
    val currentOnHover by rememberUpdatedState(onHover)
    val currentOnDrop by rememberUpdatedState(onDrop)
    // Remembered once so the same target stays attached across recompositions.
    val target = remember {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) = currentOnHover(true)

            override fun onExited(event: DragAndDropEvent) = currentOnHover(false)

            override fun onEnded(event: DragAndDropEvent) = currentOnHover(false)

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Hover is cleared before any check, so the highlight ends even when the drop is
                // rejected.
                currentOnHover(false)
                val transferable = event.awtTransferable
                if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
                @Suppress("UNCHECKED_CAST")
                val files = runCatching {
                    transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                }.getOrNull().orEmpty().filter { it.isFile }
                if (files.isEmpty()) return false
                currentOnDrop(files.map(::LocalPickedFile))
                return true
            }
        }
    }
    // Only drags carrying a file list start a session, so other content never reaches the target.
    return dragAndDropTarget(
        shouldStartDragAndDrop = { event ->
            event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
        },
        target = target,
    )
}

internal fun Modifier.resizeCursor(): Modifier =
    pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))

/**
 * Returns null, so desktop offers no camera capture action.
 */
@Composable
internal fun rememberCameraCapture(onPicked: (PickedFile) -> Unit): (() -> Unit)? = null
