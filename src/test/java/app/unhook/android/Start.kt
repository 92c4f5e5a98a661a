/*
 * Follows the app from its launcher activity through each activity it goes on to start, all in one
 * Robolectric run. For each activity it first runs the services started so far, then prints the
 * visible texts and saves a PNG, once per tab when the screen holds a TabLayout, and lists the
 * posted notifications. The loop ends when an activity starts no other. settle() has to run after
 * each of these steps, so that looper and background work reaches the views before they are read.
 */
package app.unhook.android

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the app in its host, Robolectric, as Android would start it from the launcher: it starts
 * each activity and service that the app starts, prints what each screen shows and saves a PNG of
 * it under target/screens. Not a test: it asserts nothing and runs only by the README's command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * The folder is made when the class is instantiated; mkdirs leaves an existing folder as it
     * is.
     */
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun run() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails unless exactly one activity answers the launcher intent; setClassName
        // gives the intent the component that the loop reads.
        var next: Intent? = launcher.setClassName(app, app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name)
        // Each pass pops the next activity the previous one started, so the run follows one chain
        // of screens until none is started.
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            settle()
            // generateSequence stops at the first null, which drains every queued service; each is
            // created and then given onStartCommand with flags 0 and start id 1.
            generateSequence { shadowOf(app).nextStartedService }.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create().startCommand(0, 1)
            }
            settle()
            val tabs = find(activity.window.decorView, TabLayout::class.java)
            if (tabs == null) show(activity, activity.javaClass.simpleName)
            else for (i in 0 until tabs.tabCount) {
                // Each tab is selected and settled before its capture, so a file is named like
                // "MainActivity-Social".
                tabs.getTabAt(i)!!.select()
                settle()
                show(activity, "${activity.javaClass.simpleName}-${tabs.getTabAt(i)!!.text}")
            }
            // The shadow keeps every notification still posted, so one posted earlier is printed
            // again for each later activity.
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("notification: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}")
            }
            next = shadowOf(app).nextStartedActivity
        }
    }

    /** Lets the main looper and the app's background work run a moment. */
    private fun settle() = repeat(10) {
        // The main looper is idled and background threads get real time, ten times 50 ms, about
        // half a second in all.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /**
     * Depth-first: the view itself is checked before its children, and the first match in child
     * order wins.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    private fun texts(view: View): List<String> = when {
        // A view that is hidden or off-screen is skipped together with all its children, and blank
        // texts are dropped.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== $name: ${activity.title}")
        texts(root).forEach { println("   $it") }
        // The whole decor view is drawn into an ARGB bitmap the size of the window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
