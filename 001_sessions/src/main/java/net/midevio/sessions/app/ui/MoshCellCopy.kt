/*
 * Passes a Mosh command to vm.api.macbookClipboard, suspending until done.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel

private suspend fun copyMoshCommand(vm: SessionsViewModel, cmd: String) {
    vm.api.macbookClipboard(cmd)
}
