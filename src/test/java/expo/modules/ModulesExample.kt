/*
 * The start: plays the app runtime's part for the two Expo modules through the stand-in host. It
 * registers them with a launched activity, prints every event they send and what each function
 * returns, then sends the activity to the background and back, and destroys the modules.
 * Run: mvn -B test -Dtest=ModulesExample
 */
package expo.modules

import android.app.Activity
import expo.modules.appintegrity.AppIntegrityModule
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleHost
import expo.modules.screencaptureguard.ScreenCaptureGuardModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModulesExample {

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val host = ModuleHost(AppContext(activity.applicationContext, activity)) { module, event, body ->
            println("event $module.$event $body")
        }
        val calls = mapOf(
            host.register(AppIntegrityModule()) to listOf("getSigningCertSha256", "detectHooks"),
            host.register(ScreenCaptureGuardModule()) to listOf("isCaptured", "capabilities"),
        )
        for ((module, functions) in calls) {
            for (function in functions) println("$module.$function() = ${host.call(module, function)}")
        }
        controller.pause().stop()
        host.enterBackground()
        controller.restart().resume()
        host.enterForeground()
        host.destroy()
    }
}
