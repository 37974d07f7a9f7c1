package net.midevio.sessions.desktop

import java.util.HashMap

/**
 * Debounces hold-key toggles: repeated fires of the same tag within the guard window are ignored,
 * so only a fresh press runs the action.
 */
object HeldToggle {
  private val held = HashMap<String, Long>()

  /** Run [block] only when this [tag] has not fired within the guard window (a fresh key press). */
  fun fire(tag: String, block: () -> Unit) {
    val now = System.currentTimeMillis()
    synchronized(held) {
      val last = held[tag]
      // Every fire refreshes the timestamp, so key repeats within 1500 ms keep being swallowed
      // until release clears the tag.
      held[tag] = now
      if (last != null && now - last < 1500) return
    }
    block()
  }

  fun release(tag: String) {
    synchronized(held) { held.remove(tag) }
  }
}
