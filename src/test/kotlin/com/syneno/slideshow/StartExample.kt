/*
 * Runs MainActivity as a launch would and prints every screen that reaches the top of the stack
 * until HomeFragment appears, with the visible texts and identified views of each. A loop
 * alternates short real sleeps, which let background and network work progress, with 50 ms steps
 * of looper time for the app's own delays. The loop stops after at most 20 s of real time. Under
 * native graphics it also draws the window into one PNG per screen.
 */
package com.syneno.slideshow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.fragment.home.HomeFragment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowChoreographer
import standin.ContentServer

/**
 * The start, as a user sees it: `mvn -B test -Dtest=StartExample` launches MainActivity and prints each screen
 * until home. With `-Drobolectric.graphicsMode=NATIVE` (where that runtime loads) it also saves
 * target/start-N-Screen.png. Not a test: surefire's default includes do not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartExample {
    @Test
    fun start() {
        // Paused frames stop running animations from moving the looper clock between the loop's
        // own idle steps.
        ShadowChoreographer.setPaused(true)
        // Started before the activity is built, so it is already running when the start screens
        // first run.
        ContentServer.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Read once from the active Robolectric configuration; both the PNG step and the closing
        // hint depend on it.
        val native = ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE
        var shown: Any? = null
        var n = 0
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Nothing on the stack yet, so keep pumping.
            val top = activity.topFragment as Fragment? ?: continue
            // Skips the screen printed last and any screen not yet inflated, so each screen prints
            // once, after it has a view.
            if (top === shown || top.view == null) continue
            shown = top
            n++
            println("== screen $n: ${top.javaClass.simpleName}")
            texts(top.requireView()).forEach { println("   $it") }
            if (native) {
                // a few frames (layout, images) before the picture; the splash delays are 1000 ms and more
                repeat(15) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
                // n records the order of arrival, so the files sort in the order the screens
                // appeared.
                save(activity.window.decorView, "start-$n-${top.javaClass.simpleName}.png")
            }
            // HomeFragment ends the walk; the assertion below fails if the 20 s ran out first.
            if (top is HomeFragment) break
        }
        assertTrue("home not reached", shown is HomeFragment)
        if (!native) println("(no pictures: legacy graphics; add -Drobolectric.graphicsMode=NATIVE where it loads)")
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, together with its
     * children. A TextView prints its text, plus its resource name when it has an id. Any other
     * view with an id prints only its class and name.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(if (view.id == View.NO_ID) "${view.text}" else "${view.text}  (${view.resources.getResourceEntryName(view.id)})")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view.id != View.NO_ID -> listOf("<${view.javaClass.simpleName}>  (${view.resources.getResourceEntryName(view.id)})")
        else -> emptyList()
    }

    private fun save(root: View, name: String) {
        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw, which is why the frames above run first.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, so a Maven run writes into target.
        val file = File("target", name).apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.absolutePath}")
    }
}
