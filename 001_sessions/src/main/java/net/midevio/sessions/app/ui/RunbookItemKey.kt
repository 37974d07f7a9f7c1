/*
 * Builds each row's key from its index and the step at that index.
 */
package net.midevio.sessions.app.ui

private class RunbookItemKey(
    private val key: (Int, RunbookStep) -> Any,
    private val items: List<RunbookStep>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
