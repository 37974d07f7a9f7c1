// Stand-in for the kit's MacHotKey (net.midevio.kit.desktop), written from its callers: desktop/Main.kt
// (`MacHotKey.register(onPress, onRelease)`, result logged) and desktop/MainMenu.kt (the key is labelled
// "hold ⌃⌥L"). JNativeHook (com.github.kwhat:jnativehook) does the system-wide key hook.
package net.midevio.kit.desktop

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.NativeInputEvent
import com.github.kwhat.jnativehook.dispatcher.SwingDispatchService
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import java.awt.GraphicsEnvironment
import java.util.logging.Level
import java.util.logging.Logger

/** The global hold-to-talk key, Control+Option(Alt)+L, seen even while another app has focus. */
object MacHotKey {
    @Volatile private var held = false

    /**
     * Hooks the keyboard: [onPress] runs when ⌃⌥L goes down (once, not on auto-repeat), [onRelease]
     * when L, Control or Option comes up. Both run on the Swing thread. Returns a line for the log;
     * where the native hook cannot load (no display, no accessibility permission …) it says so
     * instead of throwing.
     */
    fun register(onPress: () -> Unit, onRelease: () -> Unit): String {
        Logger.getLogger(GlobalScreen::class.java.packageName).apply {
            level = Level.WARNING
            useParentHandlers = false
        }
        if (GraphicsEnvironment.isHeadless()) return "global hotkey ⌃⌥L unavailable: no display"
        try {
            GlobalScreen.setEventDispatcher(SwingDispatchService())
            if (!GlobalScreen.isNativeHookRegistered()) GlobalScreen.registerNativeHook()
        } catch (e: Throwable) {
            return "global hotkey ⌃⌥L unavailable: ${e.message ?: e.javaClass.simpleName}"
        }
        GlobalScreen.addNativeKeyListener(object : NativeKeyListener {
            override fun nativeKeyPressed(e: NativeKeyEvent) {
                val mods = e.modifiers
                val chord = (mods and NativeInputEvent.CTRL_MASK) != 0 && (mods and NativeInputEvent.ALT_MASK) != 0
                if (e.keyCode == NativeKeyEvent.VC_L && chord && !held) {
                    held = true
                    onPress()
                }
            }

            override fun nativeKeyReleased(e: NativeKeyEvent) {
                if (!held) return
                when (e.keyCode) {
                    NativeKeyEvent.VC_L, NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_ALT -> {
                        held = false
                        onRelease()
                    }
                }
            }
        })
        return "global hotkey ⌃⌥L registered (hold to talk)"
    }
}
