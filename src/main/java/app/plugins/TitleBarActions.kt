package app.plugins

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import ge.devtool.app.storage.supervisedScope
import ge.devtool.app.util.ProcessRunner

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** macOS: whether double-clicking the title bar zooms or minimizes the window. */
object TitleBarActions {
    /** The live window. */
    @Volatile
    var windowState: WindowState? = null

    /** When set, receives on every title-bar pointer event whether a click is in progress. */
    var clickListener: ((isDown: Boolean) -> Unit)? by mutableStateOf<((Boolean) -> Unit)?>(null)

    /**
     * Checked once; off macOS, refreshDoubleClickAction and applyTo do nothing.
     */
    private val isMac = HostOs.isMac()

    // volatile: pointerInput reads the cached value on the UI thread while the
    // read coroutine launched below writes it from Dispatchers.IO.
    @Volatile
    private var doubleClickAction: String? = null  // "Maximize", "Minimize", or "None"

    // Ensures the setting is read only once.
    private val refreshStarted = AtomicBoolean(false)

    /** Reads the setting once, on a background thread. */
    fun refreshDoubleClickAction() {
        // Only the first call on macOS starts the read; later calls do nothing, even after a
        // failed read.
        if (isMac && refreshStarted.compareAndSet(false, true)) {
            supervisedScope(Dispatchers.IO).launch {
                // An exception, a non-zero exit or empty output all fall back to "Maximize".
                doubleClickAction = runCatching {
                    ProcessRunner.runBlocking(
                        listOf("defaults", "read", "-g", "AppleActionOnDoubleClick"),
                        timeout = 2.seconds,
                    ).takeIf { it.isSuccess }?.stdout?.trim()
                }.onFailure {
                    AppLogger.w("TitleBar", "Couldn't read AppleActionOnDoubleClick: " + it.message)
                }.getOrNull()?.takeIf { it.isNotEmpty() } ?: "Maximize"
            }
        }
    }

    /** Applies the system double-click action to the live window; unknown values toggle maximized. */
    fun applyDoubleClickAction() {
        val window = windowState ?: return
        // Until the background read finishes, this behaves as Maximize.
        when (doubleClickAction ?: "Maximize") {
            "Minimize" -> window.isMinimized = true
            "None" -> { }
            else -> {
                // Any placement other than Maximized, including Fullscreen, becomes Maximized.
                window.placement = if (window.placement == WindowPlacement.Maximized) {
                    WindowPlacement.Floating
                } else {
                    WindowPlacement.Maximized
                }
            }
        }
    }

    /**
     * On macOS: if a click listener is set, reports title-bar clicks to it;
     * otherwise it just handles double-click with the system action.
     */
    fun Modifier.applyTo(): Modifier {
        if (!isMac) return this
        // The listener is captured here; a later change applies only when the modifier is rebuilt.
        val listener = clickListener
        return if (listener != null) withClickListener(listener) else pointerInput(Unit) {
            detectTapGestures(onDoubleTap = { applyDoubleClickAction() })
        }
    }

    /**
     * Watches Main-pass events read-only, without consuming anything, and tells
     * the listener whether the current press or event was consumed elsewhere.
     */
    fun Modifier.withClickListener(listener: (isDown: Boolean) -> Unit): Modifier =
        this.pointerInput(listener) {
            // Keyed on the listener, so a new listener restarts this loop.
            awaitPointerEventScope {
                var pressConsumed = false
                while (true) {
                    // Main pass reaches children first, so their consumption is already visible
                    // here.
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    // Whether another handler already consumed any change of this event.
                    val consumed = event.changes.any { it.isConsumed }
                    if (event.type == PointerEventType.Press) {
                        // Remembered so moves and the release of a press consumed elsewhere still
                        // report true.
                        pressConsumed = consumed
                    }
                    listener.invoke(pressConsumed || consumed)
                    // Reset after reporting, so the release itself still carries the press state.
                    if (event.type == PointerEventType.Release) pressConsumed = false
                }
            }
        }
}
