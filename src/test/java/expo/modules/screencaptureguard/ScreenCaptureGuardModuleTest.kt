/*
 * Checks the screen-capture module by faking what the platform reports: extra displays and their
 * flags through Robolectric's display manager, screenshots through the activity's private capture
 * callback, and recording through the platform's recording-callback singleton. Each resulting
 * event lands in events through the host's listener. sent drains that list after running the main
 * looper, so each assertion sees only what the last step caused. isCaptured is checked to agree
 * with the last event sent.
 */
package expo.modules.screencaptureguard

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Looper.getMainLooper
import android.view.Display
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureGuardModuleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    /**
     * Records each event as its name plus the body map's text, such as onCaptureChanged
     * {captured=true}.
     */
    private val host = ModuleHost(AppContext(activity.applicationContext, activity)) { _, event, body ->
        events += "$event $body"
    }
    private val module = host.register(ScreenCaptureGuardModule())

    /**
     * Runs the module's OnDestroy after each test; the second test shows that after destroy,
     * changes send nothing.
     */
    @After
    fun destroy() = host.destroy()

    /** Runs the main looper, then returns and forgets the events sent so far. */
    private fun sent(): List<String> {
        // Callbacks posted to the paused main looper run only when it is idled, so events reach
        // the list here.
        shadowOf(getMainLooper()).idle()
        return events.toList().also { events.clear() }
    }

    private fun screenshot(on: Activity) {
        // Reaches the handler the activity keeps for its registered screen-capture callbacks and
        // calls its observer as the platform would on a screenshot; only callbacks registered on
        // that activity fire.
        val handler = ReflectionHelpers.getField<Any>(on, "mScreenCaptureCallbackHandler")
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured")
    }

    private fun display(id: Int) = activity.getSystemService(DisplayManager::class.java)!!.getDisplay(id)

    @Test
    fun displaysDecideCapturedAndSendItsChanges() {
        // An added display with flags 0 counts as captured, so the first event says true.
        val id = ShadowDisplayManager.addDisplay("w100dp-h100dp")
        shadowOf(display(id)).setFlags(0)
        assertEquals(listOf("onCaptureChanged {captured=true}"), sent())
        assertEquals(true, host.call(module, "isCaptured"))

        // FLAG_SECURE alone turns captured false, adding FLAG_PRESENTATION makes it true again,
        // and removing the display leaves it false.
        shadowOf(display(id)).setFlags(Display.FLAG_SECURE)
        assertEquals(listOf("onCaptureChanged {captured=false}"), sent())
        shadowOf(display(id)).setFlags(Display.FLAG_SECURE or Display.FLAG_PRESENTATION)
        assertEquals(listOf("onCaptureChanged {captured=true}"), sent())
        ShadowDisplayManager.removeDisplay(id)
        assertEquals(listOf("onCaptureChanged {captured=false}"), sent())
        assertEquals(false, host.call(module, "isCaptured"))
    }

    @Test
    fun repeatsAreSkippedButForegroundAlwaysSendsAndDestroyStops() {
        val id = ShadowDisplayManager.addDisplay("w100dp-h100dp")
        shadowOf(display(id)).setFlags(Display.FLAG_SECURE)
        sent()
        // Turning the display off leaves captured at false, so no repeat event is sent.
        shadowOf(display(id)).setState(Display.STATE_OFF)
        assertEquals(emptyList<String>(), sent())
        // Entering the foreground sends the current value even though it did not change.
        host.enterForeground()
        assertEquals(listOf("onCaptureChanged {captured=false}"), sent())

        // After destroy, a change that would otherwise make it captured (flags 0, display on)
        // sends nothing.
        host.destroy()
        shadowOf(display(id)).setFlags(0)
        shadowOf(display(id)).setState(Display.STATE_ON)
        assertEquals(emptyList<String>(), sent())
    }

    @Test
    fun capabilitiesAtSdk35() {
        assertEquals(mapOf("secureView" to true, "screenshotEvent" to true), host.call(module, "capabilities"))
    }

    @Test
    fun screenshotIsSentWhileInTheForegroundOnly() {
        // No enterForeground call is needed first: the screenshot is sent right after
        // registration, with an empty body map.
        screenshot(activity)
        assertEquals(listOf("onScreenshot {}"), sent())
        // Once in the background, the same screenshot sends nothing.
        host.enterBackground()
        screenshot(activity)
        assertEquals(emptyList<String>(), sent())
    }

    @Test
    fun screenshotCallbackMovesToTheNewCurrentActivity() {
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Switching the current activity and then entering the foreground moves the screenshot
        // callback to the new activity.
        host.appContext.currentActivity = next
        host.enterForeground()
        // Drains the capture event that entering the foreground always sends.
        sent()
        screenshot(activity)
        assertEquals(emptyList<String>(), sent())
        screenshot(next)
        assertEquals(listOf("onScreenshot {}"), sent())
    }

    @Test
    fun recordingStateAtSdk35IsSent() {
        // The recording callbacks are a process-wide singleton reached by reflection; calling its
        // notifier stands for the platform reporting a change in recording visibility.
        val callbacks = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance")
        val notifier = ReflectionHelpers.getField<Any>(callbacks, "mCallbackNotifier")
        // The parameter type must be the primitive boolean, or reflection will not find the
        // method.
        fun record(visible: Boolean) = ReflectionHelpers.callInstanceMethod<Any>(
            notifier, "onScreenRecordingStateChanged", ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, visible))
        record(true)
        assertEquals(listOf("onCaptureChanged {captured=true}"), sent())
        assertEquals(true, host.call(module, "isCaptured"))
        record(false)
        assertEquals(listOf("onCaptureChanged {captured=false}"), sent())
    }
}
