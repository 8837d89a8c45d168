/*
 * Exposes an Expo module named AppIntegrity with two functions callable from JavaScript. One
 * hashes the app's signing certificate with SHA-256 and returns it as lowercase hex. The other
 * runs a list of independent probes and returns true as soon as any of them reports something. The
 * probes read procfs files for the current process, inspect a freshly captured stack trace, or try
 * to load a class by name. They share no state, so their order only decides which one ends the
 * scan first, and safeCheck turns any thrown exception into "not detected".
 */
package expo.modules.appintegrity

import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug

import java.io.File
import java.security.MessageDigest

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppIntegrityModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("AppIntegrity")

        // Returns the hex-encoded SHA-256 of the APK signing certificate, or null if unavailable.
        Function("getSigningCertSha256") {
            try {
                // Without a React context there is no PackageManager to query, so the function
                // returns null.
                val context = appContext.reactContext ?: return@Function null
                // From API 28 (P) the signing-certificate API is used; older releases fall back to
                // the deprecated signatures array.
                val signing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val info = context.packageManager
                        .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    // With several signers the first current APK signer is taken; otherwise the
                    // first entry of the certificate history is used.
                    info.signingInfo?.let { si ->
                        if (si.hasMultipleSigners()) si.apkContentsSigners?.firstOrNull()
                        else si.signingCertificateHistory?.firstOrNull()
                    }
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager
                        .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                        .signatures?.firstOrNull()
                }
                // A missing certificate on either branch ends here with null instead of hashing an
                // empty array.
                val bytes = signing?.toByteArray() ?: return@Function null
                // Each signed byte is masked to 0..255 before formatting, so a byte of -1 prints
                // "ff", and the 32 digest bytes give 64 hex characters.
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                // Lowercase hex, two characters per byte
                digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            } catch (_: Exception) {
                // Any exception from the package lookup or the digest is reported as null, the
                // same as a missing certificate.
                null
            }
        }

        // Detects Frida, Xposed, and ptrace-based hooking/debugging.
        Function("detectHooks") {
            // The checks are lambdas, so each one runs only when any() reaches it, and any() stops
            // at the first true.
            val checks = listOf<() -> Boolean>(
                { Debug.isDebuggerConnected() || Debug.waitingForDebugger() },
                ::hasTracerPid,
                ::hasHookedStackTrace,
                ::hasXposedBridgeClass,
                ::hasHookedLibraryMapping,
                ::hasFridaThread,
                { isListeningOnFridaPort("/proc/net/tcp") },
                { isListeningOnFridaPort("/proc/net/tcp6") },
            )
            // Each probe is wrapped on its own, so one that throws cannot hide a later probe that
            // would return true.
            checks.any { safeCheck(it) }
        }
    }

    // ── TracerPid via direct file read ────────────────────────────────────────

    private fun hasTracerPid(): Boolean = File("/proc/self/status").useLines { lines ->
        lines.any { line ->
            line.startsWith("TracerPid:") &&
                (line.removePrefix("TracerPid:").trim().toIntOrNull() ?: 0) > 0
        }
    }

    // ── Stack trace inspection for hook framework frames ─────────────────────
    // More than one ZygoteInit frame, or Xposed / Substrate frames, indicate hooking.

    private fun hasHookedStackTrace(): Boolean {
        // The Exception is created only to capture the current call stack and is never thrown.
        val stack = Exception().stackTrace

        var zygoteCount = 0
        for (elem in stack) {
            if (elem.className == "com.android.internal.os.ZygoteInit") zygoteCount++
        }
        // Frames are counted over the whole stack, so a count of 0 or 1 falls through to the next
        // scans.
        if (zygoteCount >= 2) return true

        for (elem in stack) {
            if (elem.className == "de.robv.android.xposed.XposedBridge" &&
                (elem.methodName == "main" || elem.methodName == "handleHookedMethod")
            ) return true
        }

        for (elem in stack) {
            if (elem.className == "com.saurik.substrate.MS\$2" &&
                elem.methodName == "invoked"
            ) return true
        }

        // Class.forName is already covered by a dedicated check; skip here.
        return false
    }

    // ── Xposed via Class.forName ──────────────────────────────────────────────
    private fun hasXposedBridgeClass(): Boolean = try {
        // Passing false loads the class without running its static initializer; a lookup failure
        // lands in the catch below.
        Class.forName(
            "de.robv.android.xposed.XposedBridge",
            false,
            ClassLoader.getSystemClassLoader()
        )
        true
    } catch (_: Exception) {
        false
    }

    // ── Memory maps: scan /proc/self/maps for hook framework library names ────

    private fun hasHookedLibraryMapping(): Boolean {
        // Each entry is matched as a case-insensitive substring of every mapping line, including
        // file paths.
        val signals = listOf(
            "frida", "gadget", "xposed", "lspd", "lsposed",
            "edxposed", "substrate", "zygisk", "magisk", "riru",
            "sandhook", "dobby", "whale",
        )
        File("/proc/self/maps").useLines { lines ->
            for (line in lines) {
                // This return exits the whole function from inside useLines, which still closes
                // the file because useLines is inline.
                if (signals.any { line.contains(it, ignoreCase = true) }) return true
            }
        }
        return false
    }

    // ── Thread name enumeration via /proc/self/task ────────────────────────────

    private fun hasFridaThread(): Boolean {
        val taskDir = File("/proc/self/task")
        // listFiles returns null for an unreadable directory, which skips the loop and yields
        // false.
        taskDir.listFiles()?.forEach { threadDir ->
            val name = runCatching { File(threadDir, "comm").readText().trim() }
                .getOrDefault("")
            // A thread whose comm cannot be read gets an empty name, which matches none of these
            // tests.
            if (name.equals("gum-js-loop", ignoreCase = true) ||
                name.equals("pool-frida", ignoreCase = true) ||
                name.contains("frida", ignoreCase = true)
            ) return true
        }
        return false
    }

    // ── Frida default port listener via /proc/net/tcp{,6} ─────────────────────

    // Port 0x69A2 = 27042 (Frida default)
    private fun isListeningOnFridaPort(path: String): Boolean {
        File(path).useLines { lines ->
            for (line in lines.drop(1)) {
                // After splitting on whitespace, field 1 is the local address as hex "IP:PORT" and
                // field 3 is the socket state.
                val parts = line.trim().split("\\s+".toRegex())
                if (parts.size > 3) {
                    // Uppercasing lets the hex port match whatever letter case the file uses.
                    val port = parts[1].substringAfter(":").uppercase()
                    val state = parts[3]
                    // State 0A = LISTEN
                    if (port == "69A2" && state == "0A") return true
                }
            }
        }
        return false
    }

    // ── Safe invoker — a check that throws counts as not detected ─────────────
    private fun safeCheck(check: () -> Boolean): Boolean = try {
        // Only Exception is caught, so an Error thrown by a probe still propagates.
        check()
    } catch (_: Exception) {
        false
    }
}
