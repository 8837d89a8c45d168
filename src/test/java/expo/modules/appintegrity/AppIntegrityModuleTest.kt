/*
 * Checks the app-integrity module's two functions through the module host. getSigningCertSha256
 * returns a hex SHA-256 taken from the package's signing info, and detectHooks reports whether
 * something listens on a fixed loopback port. Signing info is faked by installing a PackageInfo
 * under this app's own package name in Robolectric's package manager.
 */
package expo.modules.appintegrity

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleHost
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppIntegrityModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = ModuleHost(AppContext(context, null)) { _, _, _ -> }
    /**
     * register runs the module's OnCreate at once and returns its name, which call then uses as
     * the key.
     */
    private val module = host.register(AppIntegrityModule())

    private val a = Signature(byteArrayOf(1, 2, 3, 4))
    private val b = Signature(byteArrayOf(10, 11, 12, 13))
    private val c = Signature(byteArrayOf(26, 27, 28, 29))

    private fun sign(signers: Array<Signature>, history: Array<Signature>? = null) {
        val signingInfo = SigningInfo()
        shadowOf(signingInfo).setSignatures(signers)
        history?.let { shadowOf(signingInfo).setPastSigningCertificates(it) }
        val info = PackageInfo()
        info.packageName = context.packageName
        info.signingInfo = signingInfo
        // Installing under the same package name replaces the earlier signing info, so one test
        // can call sign more than once.
        shadowOf(context.packageManager).installPackage(info)
    }

    private fun certHash() = host.call(module, "getSigningCertSha256")

    @Test
    fun signingCertSha256IsTheHexSha256OfTheCertificate() {
        // Before sign runs, the result is null; a host whose AppContext has no Context also gives
        // null.
        assertNull(certHash())
        val noContext = ModuleHost(AppContext(null, null)) { _, _, _ -> }
        assertNull(noContext.call(noContext.register(AppIntegrityModule()), "getSigningCertSha256"))

        sign(arrayOf(a))
        assertEquals("9f64a747e1b97f131fabb6b447296c9b6f0201e79fb3c5356e6c77e89b6a806a", certHash())
    }

    @Test
    fun severalSignersGiveTheFirstApkSignerElseTheFirstHistoryEntry() {
        sign(arrayOf(b, a))
        assertEquals("b23549dda157801533d1d272da5ff88683bf1fbe6ee46deb3066bf55f7d05507", certHash())
        // One signer, b, plus a signing history whose first entry is c.
        sign(arrayOf(b), history = arrayOf(c, b))
        assertEquals("8b542847ec407379ddeb947794fa109a271070943d92d4947e85e6918285eca8", certHash())
    }

    @Test
    fun detectHooksReportsAListenerOnTheFridaPort() {
        // Nothing listens on loopback port 27042 at first, so the result is false; this assumes no
        // other process holds that port.
        assertEquals(false, host.call(module, "detectHooks"))
        // While this socket is open the same call gives true; use closes it afterwards.
        ServerSocket(27042, 1, InetAddress.getLoopbackAddress()).use {
            assertEquals(true, host.call(module, "detectHooks"))
        }
    }
}
