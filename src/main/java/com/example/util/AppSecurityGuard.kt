/*
 * Hardens app windows and views against overlay and tapjacking input, matches package names
 * against fixed lists, and runs a one-shot runtime sweep. The sweep in evaluateRuntimeSecurity
 * calls the private checks in turn, collects a label for each risk found and turns the results
 * into a score out of 100. The object keeps no state between calls, so every method can be called
 * in any order and any number of times. Failures inside the checks are logged and treated as "not
 * detected" rather than thrown.
 */
package com.example.util

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.Window
import java.io.File

object AppSecurityGuard {

    private const val TAG = "AppSecurityGuard"

    /**
     * 1. Secure Window & Overlay Protection Controls
     */
    fun enforceScreenSecurity(window: Window?) {
        try {
            // setHideOverlayWindows exists only from API 31 (S), so older devices and a null
            // window skip the call without logging.
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.setHideOverlayWindows(true)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "Failed to setHideOverlayWindows: ${e.message}")
        }
    }

    /**
     * 2. Interaction Armor - filter tapjacking inputs
     */
    fun protectViewHierarchy(view: View?) {
        if (view == null) return
        try {
            // With this set, the view drops touches delivered while another visible window covers
            // it.
            view.filterTouchesWhenObscured = true
        } catch (e: Exception) {
            SafeLog.w(TAG, "Failed to protectViewHierarchy: ${e.message}")
        }
    }

    /**
     * 3. Motion Event guard (rejects events delivered while the window was obscured)
     */
    fun isMotionEventLegitimate(event: MotionEvent?): Boolean {
        // A null event counts as legitimate; the result is false as soon as either obscured bit is
        // set.
        if (event == null) return true
        val flags = event.flags
        // MotionEvent.FLAG_WINDOW_IS_OBSCURED (bit 0) or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED (bit 1)
        val isObscured = (flags and 0x1) != 0
        // The partially obscured bit is read only from API 29 (Q); on older versions only the full
        // obscured bit decides.
        val isPartiallyObscured = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (flags and 0x2) != 0
        } else {
            false
        }

        if (isObscured || isPartiallyObscured) {
            return false
        }
        return true
    }

    /**
     * 4. Package Name Verifier for Business Integrations
     *
     * Checks if a package name matches one of the known WhatsApp package names.
     */
    fun isWhatsAppPackageAuthentic(packageName: String): Boolean {
        // Exact, case-sensitive match against two fixed names; a prefix or a different case
        // returns false.
        return packageName == "com.whatsapp" || packageName == "com.whatsapp.w4b"
    }

    /**
     * Checks if a package name matches one of the known Botim package names
     */
    fun isBotimPackageAuthentic(packageName: String): Boolean {
        // Same exact-match rule as above, against three fixed names.
        return packageName == "im.thebot.messenger" || packageName == "com.botim.app" || packageName == "com.bocai.chat"
    }

    /**
     * Evaluates Security posture and returns local anomaly telemetry
     */
    fun evaluateRuntimeSecurity(context: Context): SecurityStatus {
        // Labels are appended in check order (root, hook, emulator, debuggable), and the same list
        // is returned on both the success and the failure path.
        val riskFlags = mutableListOf<String>()

        try {
            // The OR short-circuits, so the getprop process is only started when no root binary is
            // found and the build tags lack test-keys.
            val isRooted = checkRootBinaries() || checkTestKeys() || checkDangerousProperties()
            if (isRooted) riskFlags.add("ROOT_DETECTED")

            val isHooked = checkHookingFrameworks()
            if (isHooked) riskFlags.add("HOOKING_FRAMEWORK_DETECTED")

            val isEmulator = checkEmulatorCharacteristics()
            if (isEmulator) riskFlags.add("EMULATOR_ENVIRONMENT")

            // Check debuggable state via application flags
            val appInfo = context.applicationInfo
            val isDebuggable = (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            if (isDebuggable) riskFlags.add("DEBUGGABLE_BUILD")

            // Map risk profiles to a security score out of 100
            var score = 100
            // Deductions sum to exactly 100. For example, rooted plus emulator gives 100 - 40 - 15
            // = 45, and all four give 0.
            if (isRooted) score -= 40
            if (isHooked) score -= 40
            if (isEmulator) score -= 15
            if (isDebuggable) score -= 5

            // Clamp to zero
            score = score.coerceAtLeast(0)

            SafeLog.i(TAG, "Runtime Security Evaluated: Score=$score, Flags=$riskFlags")
            return SecurityStatus(
                isRooted = isRooted,
                isHooked = isHooked,
                isEmulator = isEmulator,
                isDebuggable = isDebuggable,
                securityScore = score,
                riskFlags = riskFlags
            )
        } catch (e: Exception) {
            // Any exception ends the sweep with every boolean false and a score of 0. The flags
            // keep the labels added before the failure, plus SWEEP_INCOMPLETE, which is how
            // callers can tell this case apart from a fully risky device.
            SafeLog.w(TAG, "The runtime sweep could not be finished", e)
            riskFlags.add(FLAG_SWEEP_INCOMPLETE)
            return SecurityStatus(
                isRooted = false,
                isHooked = false,
                isEmulator = false,
                isDebuggable = false,
                securityScore = 0,
                riskFlags = riskFlags
            )
        }
    }

    /**
     * Added only by the failure path of evaluateRuntimeSecurity.
     */
    const val FLAG_SWEEP_INCOMPLETE = "SWEEP_INCOMPLETE"

    private fun checkRootBinaries(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su",
            "/system/xbin/daemonsu",
            "/system/etc/init.d/99SuperSUDaemon",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup"
        )
        // Returns on the first path that exists; an exception on one path is logged and the scan
        // moves on to the next path.
        for (path in paths) {
            try {
                if (File(path).exists()) return true
            } catch (e: Exception) {
                SafeLog.w(TAG, "Something in this part did not work", e)
            }
        }
        return false
    }

    private fun checkTestKeys(): Boolean {
        val buildTags = Build.TAGS
        // A null TAGS value counts as no test-keys.
        return buildTags != null && buildTags.contains("test-keys")
    }

    private fun checkHookingFrameworks(): Boolean {
        // Look for Frida server / Xposed
        val hookBinaries = arrayOf(
            "/data/local/tmp/frida-server",
            "/data/local/tmp/re.frida.server",
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so",
            "/system/lib64/libxposed_art.so"
        )
        // Same first-hit scan as the root check, over a fixed list of hooking tool files.
        for (path in hookBinaries) {
            try {
                if (File(path).exists()) return true
            } catch (e: Exception) {
                SafeLog.w(TAG, "Something in this part did not work", e)
            }
        }

        // Check stack trace for standard class-loading indicators of Xposed/Frida
        try {
            // Throwing and catching a local exception captures the current call stack. Any frame
            // whose class name contains one of the listed fragments counts as hooked.
            throw Exception("StackCheck")
        } catch (e: Exception) {
            var elements = e.stackTrace
            for (el in elements) {
                if (el.className.contains("de.robv.android.xposed") ||
                    el.className.contains("com.saurik.substrate") ||
                    el.className.contains("frida")) {
                    return true
                }
            }
        }
        return false
    }

    private fun checkEmulatorCharacteristics(): Boolean {
        // Any single match is enough. For example, a HARDWARE value containing "ranchu" alone
        // returns true, while the BRAND and DEVICE prefixes only count when both match.
        return (Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.BOARD == "QC_Reference_Phone" ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.HOST.startsWith("Build") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk" == Build.PRODUCT ||
                Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu"))
    }

    /**
     * Returns true only when the trimmed getprop output is exactly "1"; empty or any other output
     * returns false, and so does an Exception. The process is destroyed on every path. A
     * non-Exception Throwable is rethrown after cleanup, and evaluateRuntimeSecurity's Exception
     * handler does not catch it.
     */
    private fun checkDangerousProperties(): Boolean {
        var process: Process? = null
        return try {
            process = Runtime.getRuntime().exec("getprop ro.debuggable")
            // readText reads until the process closes its output, and use closes the reader
            // afterwards.
            val debuggable = process.inputStream.bufferedReader().use { it.readText().trim() == "1" }
            try { process.destroy() } catch (e: Exception) { SafeLog.w(TAG, "Something in this part did not work", e) }
            debuggable
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
            if (process != null) {
                try { process.destroy() } catch (e: Exception) { SafeLog.w(TAG, "Something in this part did not work", e) }
            }
            false
        } catch (t: Throwable) {
            if (process != null) {
                try { process.destroy() } catch (e: Exception) { SafeLog.w(TAG, "Something in this part did not work", e) }
            }
            throw t
        }
    }

    /**
     * Result of one sweep. securityScore ranges from 0 to 100, and riskFlags lists the labels in
     * the order they were detected.
     */
    data class SecurityStatus(
        val isRooted: Boolean,
        val isHooked: Boolean,
        val isEmulator: Boolean,
        val isDebuggable: Boolean,
        val securityScore: Int,
        val riskFlags: List<String>
    )
}
