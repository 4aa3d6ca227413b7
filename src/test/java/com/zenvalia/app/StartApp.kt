/*
 * Runs the app under Robolectric from system properties, and holds two helpers the tests share:
 * prefs opens the private zenvalia preferences every test edits for api_url, and drawScene runs
 * the scene's renderer by hand and returns it.
 */
package com.zenvalia.app

import android.app.Activity
import android.content.Context
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipe
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvalia.app.scene.MemorialRenderer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The app's start (not a test): Robolectric, Android's host here, launches MainActivity, performs
 * the steps of -Dsteps, separated by ';' (a text to click, or "tap X Y" and "drag X1 Y1 X2 Y2" in
 * pixels on the scene), and prints what the screen shows. -DapiUrl sets the repository's api_url.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        System.getProperty("apiUrl")?.let { prefs().edit().putString("api_url", it).commit() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            for (step in System.getProperty("steps", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
                // Takes the numbers after the first word, dropping words that aren't numbers, so
                // "drag 10 20 300 20" gives four values; two values make a click, any other count
                // a swipe over the first four.
                val p = step.split(' ').drop(1).mapNotNull(String::toFloatOrNull)
                if (step.startsWith("tap ") || step.startsWith("drag ")) {
                    // Sizes and draws the renderer before the touch, so the gesture handler
                    // projects onto a scene with the view's size.
                    scenario.onActivity { it.drawScene() }
                    compose.onNodeWithTag("scene").performTouchInput {
                        if (p.size == 2) click(Offset(p[0], p[1])) else swipe(Offset(p[0], p[1]), Offset(p[2], p[3]))
                    }
                } else compose.onAllNodesWithText(step).onFirst().performClick()
                compose.waitForIdle()
            }
            // Prints the semantics tree of the final screen.
            println(compose.onRoot().printToString())
            Thread.sleep(1500) // lets the last mirrored changes reach the API
        }
    }
}

fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("zenvalia", Context.MODE_PRIVATE)

/** The GPU's stand-in: Robolectric gives the GLSurfaceView no surface, so its renderer is driven by hand. */
fun Activity.drawScene(): MemorialRenderer {
    // Searches the view tree depth-first and returns the first GLSurfaceView.
    fun find(view: View): GLSurfaceView? = view as? GLSurfaceView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    // Throws while the space chooser is shown, since no scene view is composed then.
    val view = find(window.decorView)!!
    // Reads GLSurfaceView's private mRenderer field by reflection; the cast requires the view to
    // hold a MemorialRenderer.
    val renderer = GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }.get(view) as MemorialRenderer
    renderer.onSurfaceCreated(null, null)
    renderer.onSurfaceChanged(null, view.width, view.height)
    renderer.onDrawFrame(null)
    return renderer
}
