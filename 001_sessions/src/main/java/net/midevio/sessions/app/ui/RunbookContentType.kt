/*
 * Returns null for each valid step index; other indexes throw.
 */
package net.midevio.sessions.app.ui

private class RunbookContentType(
    private val items: List<RunbookStep>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
