/*
 * Reports to JavaScript whether the screen is plausibly being captured, and emits a separate event
 * when the OS reports a screenshot. The captured flag combines two sources: a recording state
 * pushed by the WindowManager on API 35+, and a scan of attached displays. A display listener,
 * installed once at creation, and the recording callback both feed emitCaptureStateIfChanged,
 * which skips values equal to the last one reported. Activity-bound callbacks are added when an
 * activity enters the foreground and removed when it leaves, while the display listener lives
 * until module destruction.
 */
package expo.modules.screencaptureguard

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.WindowManager
import androidx.annotation.RequiresApi
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference
import java.util.function.Consumer

class ScreenCaptureGuardModule : Module() {
    /**
     * Written by the recording callback and read by computeCaptured; reset to false whenever the
     * activity callbacks are unregistered.
     */
    @Volatile
    private var isScreenRecordingVisible = false
    /**
     * Last value sent in onCaptureChanged; null until the first emission, so the first computed
     * value is always sent.
     */
    @Volatile
    private var lastReportedCaptured: Boolean? = null
    /**
     * Held weakly so a finished activity is not kept alive; compared by identity to decide whether
     * the screenshot callback must move to a new activity.
     */
    private var registeredScreenshotActivity: WeakReference<Activity>? = null
    /**
     * Stored as Any; only Api34Helper casts it back to a ScreenCaptureCallback.
     */
    private var screenshotCallback: Any? = null
    /**
     * Non-null means the recording callback is active; it blocks a second registration on repeated
     * foreground entries and names the manager to remove the callback from.
     */
    private var registeredRecordingWindowManager: WindowManager? = null
    private var screenRecordingCallback: Any? = null
    private var registeredDisplayManager: DisplayManager? = null
    private var displayListener: DisplayManager.DisplayListener? = null

    override fun definition() = ModuleDefinition {
        Name("ScreenCaptureGuard")

        Events("onCaptureChanged", "onScreenshot")

        Function("isCaptured") {
            computeCaptured()
        }

        // screenshotEvent is true only on API 34+, where Api34Helper can register a screenshot
        // callback.
        Function("capabilities") {
            mapOf(
                "secureView" to true,
                "screenshotEvent" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE),
            )
        }

        // If no activity exists yet, registerActivityCallbacks returns early and the foreground
        // hook registers later.
        OnCreate {
            registerDisplayMonitor()
            registerActivityCallbacks()
        }

        OnActivityEntersForeground {
            registerActivityCallbacks()
            // Forced so JavaScript gets the current state on every return to the foreground, even
            // when it equals the last reported one.
            emitCaptureStateIfChanged(force = true)
        }

        OnActivityEntersBackground {
            // Unregistering also clears isScreenRecordingVisible, so the recording flag does not
            // persist while no callback is listening.
            unregisterActivityCallbacks()
        }

        OnDestroy {
            unregisterActivityCallbacks()
            unregisterDisplayMonitor()
        }
    }

    private fun registerActivityCallbacks() {
        val activity = appContext.currentActivity ?: return

        // Android 14+ detecta screenshot como CallbackType, não como estado.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val currentlyRegistered = registeredScreenshotActivity?.get()
            // The same activity returning keeps its callback; a different activity has the old one
            // removed first.
            if (currentlyRegistered !== activity) {
                unregisterScreenshotCallback()
                val callback = Api34Helper.registerScreenshot(activity) {
                    sendEvent("onScreenshot", emptyMap<String, Any?>())
                }
                // Null means registration threw SecurityException or IllegalStateException; fields
                // stay empty so the next foreground entry retries.
                if (callback != null) {
                    screenshotCallback = callback
                    registeredScreenshotActivity = WeakReference(activity)
                }
            }
        }

        // Android 15+ usa estado de gravação de tela por WindowManager.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            registeredRecordingWindowManager == null
        ) {
            val windowManager = activity.windowManager
            // The returned pair holds the callback and the recording state at registration time,
            // which seeds isScreenRecordingVisible without waiting for a change.
            val result = Api35Helper.registerScreenRecording(
                activity = activity,
                windowManager = windowManager,
                onChanged = { state ->
                    isScreenRecordingVisible = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
                    emitCaptureStateIfChanged()
                },
            )
            if (result != null) {
                registeredRecordingWindowManager = windowManager
                screenRecordingCallback = result.first
                // No event is sent here; the foreground hook's forced emit right after this method
                // reports this initial state.
                isScreenRecordingVisible = result.second == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
            }
        }
    }

    private fun unregisterActivityCallbacks() {
        unregisterScreenshotCallback()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val windowManager = registeredRecordingWindowManager
            val callback = screenRecordingCallback
            if (windowManager != null && callback != null) {
                Api35Helper.unregisterScreenRecording(windowManager, callback)
            }
        }
        // Cleared even below API 35 or when nothing was registered, leaving the module in the
        // not-recording state.
        registeredRecordingWindowManager = null
        screenRecordingCallback = null
        isScreenRecordingVisible = false
    }

    private fun unregisterScreenshotCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val activity = registeredScreenshotActivity?.get()
            val callback = screenshotCallback
            if (activity != null && callback != null) {
                Api34Helper.unregisterScreenshot(activity, callback)
            }
        }
        registeredScreenshotActivity = null
        screenshotCallback = null
    }

    /**
     * Example: recording not visible, but a powered-on virtual display without FLAG_SECURE is
     * attached, so the result is true.
     */
    private fun computeCaptured(): Boolean {
        // Regra de ouro: considerar capturado se houver qualquer caminho plausível de captura.
        return isScreenRecordingVisible || hasSuspiciousExternalOrVirtualDisplay()
    }

    private fun hasSuspiciousExternalOrVirtualDisplay(): Boolean {
        // Without a context or display service the display check reports false, leaving recording
        // state as the only signal.
        val reactContext = appContext.reactContext ?: return false
        val displayManager = reactContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return false

        return try {
            // A display counts when it is not the default, not off, and either a presentation
            // display or lacking FLAG_SECURE; a display with flags 0 matches through the second
            // test.
            displayManager.displays.any { display ->
                if (display.displayId == Display.DEFAULT_DISPLAY) return@any false
                // A non-default display that is off is skipped.
                if (display.state == Display.STATE_OFF) return@any false
                (display.flags and Display.FLAG_PRESENTATION) != 0 ||
                    (display.flags and Display.FLAG_SECURE) == 0
            }
        } catch (_: Exception) {
            // Any failure while listing displays is treated as not captured.
            false
        }
    }

    private fun emitCaptureStateIfChanged(force: Boolean = false) {
        val captured = computeCaptured()
        // Example: last reported false and computed false returns without sending; computed true
        // then sends and stores true.
        if (!force && lastReportedCaptured == captured) return
        lastReportedCaptured = captured
        sendEvent("onCaptureChanged", mapOf("captured" to captured))
    }

    private fun registerDisplayMonitor() {
        // Registers at most once, so repeated calls add no duplicate listeners.
        if (displayListener != null) return
        val reactContext = appContext.reactContext ?: return
        val displayManager = reactContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
                emitCaptureStateIfChanged()
            }

            override fun onDisplayChanged(displayId: Int) {
                emitCaptureStateIfChanged()
            }

            override fun onDisplayRemoved(displayId: Int) {
                emitCaptureStateIfChanged()
            }
        }
        // Listener events run on the main looper, so emits from display changes happen on the main
        // thread.
        displayManager.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        registeredDisplayManager = displayManager
        displayListener = listener
    }

    private fun unregisterDisplayMonitor() {
        // Returns early when nothing was registered, so a second call does nothing.
        val listener = displayListener ?: return
        registeredDisplayManager?.unregisterDisplayListener(listener)
        displayListener = null
        registeredDisplayManager = null
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    object Api34Helper {
        fun registerScreenshot(activity: Activity, onCaptured: () -> Unit): Any? {
            return try {
                // Only the fact of a screenshot is forwarded; onCaptured receives no arguments.
                val callback = Activity.ScreenCaptureCallback { onCaptured() }
                activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
                callback
            } catch (_: SecurityException) {
                null
            } catch (_: IllegalStateException) {
                null
            }
        }

        fun unregisterScreenshot(activity: Activity, callback: Any) {
            try {
                // Failures on removal, including a wrong callback type, are swallowed.
                activity.unregisterScreenCaptureCallback(callback as Activity.ScreenCaptureCallback)
            } catch (_: Exception) {
                // no-op
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    object Api35Helper {
        fun registerScreenRecording(
            activity: Activity,
            windowManager: WindowManager,
            onChanged: (Int) -> Unit,
        ): Pair<Consumer<Int>, Int>? {
            return try {
                // Wraps onChanged in one Consumer instance, which is the object later passed to
                // removeScreenRecordingCallback.
                val callback = Consumer<Int> { state -> onChanged(state) }
                // Callbacks run on the activity's main executor; the return value is the current
                // recording state.
                val state = windowManager.addScreenRecordingCallback(activity.mainExecutor, callback)
                callback to state
            } catch (_: SecurityException) {
                null
            } catch (_: IllegalStateException) {
                null
            }
        }

        fun unregisterScreenRecording(windowManager: WindowManager, callback: Any) {
            try {
                @Suppress("UNCHECKED_CAST")
                windowManager.removeScreenRecordingCallback(callback as Consumer<Int>)
            } catch (_: Exception) {
                // no-op
            }
        }
    }
}
