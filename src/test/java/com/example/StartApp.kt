/*
 * The README's start command: starts the program under Robolectric as Android would. The
 * application class from the manifest is created first, then the manifest's launcher activity is
 * started with the intent that `-Dstart.args` describes in `am start` form (-a ACTION, -d DATA,
 * -c CATEGORY, --es/--ei/--el/--ez/--ef KEY VALUE), and a PNG of its window is written to
 * target/start-screen.png. Unless -Dwhocaller.backendUrl names a backend, the backend stand-in
 * (stubs/backend) is started beside the app on a free loopback port and the app is pointed at it; a mail
 * server (GreenMail) is started beside it for Webmail's account settings. It is not part of the test suite (surefire leaves it out); run it with
 * `mvn test -Dtest=StartApp [-Dstart.args="…"]`.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        if (System.getProperty("whocaller.backendUrl").isNullOrBlank()) {
            val backend = standin.backend.start()
            System.setProperty("whocaller.backendUrl", backend.apiUrl)
            println("StartApp: backend stand-in on ${backend.apiUrl}")
        }
        val mail = com.example.standin.startMailServer("sales@business.example", "mailbox-secret")
        println("StartApp: mail server (GreenMail) for Webmail: ${com.example.standin.mailSettings(mail, "sales@business.example")}, password mailbox-secret")
        // Robolectric has no Android key store (a device part), so the passphrase vault keeps plain
        // preferences here, as in the data tests.
        com.example.util.SecurePreferencesVault::class.java.getDeclaredField("storeOpener").apply { isAccessible = true }
            .set(null, { c: android.content.Context, name: String -> c.getSharedPreferences(name, android.content.Context.MODE_PRIVATE) })
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        println("StartApp: application ${app.javaClass.name} created")
        val intent = amStartIntent(System.getProperty("start.args").orEmpty())
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.queryIntentActivities(launcher, 0).firstOrNull()?.activityInfo
        if (component == null) {
            println("StartApp: the manifest names no launcher activity; only the application was started")
            return
        }
        if (intent.action == null) intent.action = Intent.ACTION_MAIN
        intent.setClassName(app.packageName, component.name)
        @Suppress("UNCHECKED_CAST")
        val activityClass = try {
            Class.forName(component.name) as Class<out Activity>
        } catch (e: ClassNotFoundException) {
            println("StartApp: the launcher activity ${component.name} is held out of the build (heldout.txt); only the application was started")
            return
        }
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("start.screenshot", "target/start-screen.png"))
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp: ${component.name} started with $intent; screen saved to ${out.absolutePath}")
    }

    /** Builds an intent from `am start` arguments. */
    private fun amStartIntent(args: String): Intent {
        val words = Regex("""'[^']*'|"[^"]*"|\S+""").findAll(args).map { it.value.trim('\'', '"') }.toList()
        val intent = Intent()
        var i = 0
        while (i < words.size) {
            when (words[i]) {
                "-a" -> intent.action = words[++i]
                "-d" -> intent.data = Uri.parse(words[++i])
                "-c" -> intent.addCategory(words[++i])
                "--es" -> { intent.putExtra(words[i + 1], words[i + 2]); i += 2 }
                "--ei" -> { intent.putExtra(words[i + 1], words[i + 2].toInt()); i += 2 }
                "--el" -> { intent.putExtra(words[i + 1], words[i + 2].toLong()); i += 2 }
                "--ez" -> { intent.putExtra(words[i + 1], words[i + 2].toBoolean()); i += 2 }
                "--ef" -> { intent.putExtra(words[i + 1], words[i + 2].toFloat()); i += 2 }
                else -> throw IllegalArgumentException("start.args: unknown option ${words[i]}")
            }
            i++
        }
        return intent
    }
}
