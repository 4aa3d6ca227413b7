/*
 * Pins the rules behind the screens: fallbacks for unreadable stored values, age-factor bands, hit
 * testing, ground clamping and zoom limits, on a renderer sized 1080 by 1920 pixels.
 */
package com.zenvalia.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvalia.app.data.MemorialSpace
import com.zenvalia.app.data.OfferingType
import com.zenvalia.app.data.PlacedOffering
import com.zenvalia.app.data.ZenvaliaRepository
import com.zenvalia.app.scene.MemorialRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val repo = ZenvaliaRepository(ApplicationProvider.getApplicationContext())
    private val day = 24L * 60 * 60 * 1000

    private fun renderer(vararg offerings: PlacedOffering) =
        MemorialRenderer(ApplicationProvider.getApplicationContext(), MemorialSpace.LAWN, offerings.toList()).apply {
            // Created, sized, then one frame drawn: the same order drawScene uses before any
            // projection.
            onSurfaceCreated(null, null)
            onSurfaceChanged(null, 1080, 1920)
            onDrawFrame(null)
        }

    @Test fun storedStateFallsBack() {
        // An unknown space name gives LAWN, and an offerings value that is a single object rather
        // than a list gives an empty list.
        prefs().edit().putString("space", "VOLCANO").putString("offerings", "{\"id\":\"a\"}").commit()
        assertEquals(MemorialSpace.LAWN, repo.loadSpace())
        assertEquals(emptyList<PlacedOffering>(), repo.loadOfferings())
    }

    @Test fun ageFactorBands() {
        // No last care time gives 0.14, ten days ago 0.28, and 181 days ago the full 1.
        assertEquals(0.14f, repo.loadAgeFactor())
        prefs().edit().putLong("last_care", System.currentTimeMillis() - 10 * day).commit()
        assertEquals(0.28f, repo.loadAgeFactor())
        prefs().edit().putLong("last_care", System.currentTimeMillis() - 181 * day).commit()
        assertEquals(1f, repo.loadAgeFactor())
    }

    @Test fun hitTestPicksNearestWithin90Pixels() {
        val probe = renderer()
        val (ax, az) = probe.screenToGround(540f, 1300f)!!
        val (bx, bz) = probe.screenToGround(600f, 1300f)!!
        val scene = renderer(PlacedOffering("a", OfferingType.ROSE, ax, az), PlacedOffering("b", OfferingType.ROSE, bx, bz))
        // The offerings sit 60 px apart on screen; a tap 10 px above a lies 10 px from it and
        // about 61 px from b, so a wins, and a tap 200 px below both finds none.
        assertEquals("a", scene.hitTestOffering(540f, 1290f))
        assertEquals("b", scene.hitTestOffering(600f, 1290f))
        assertNull(scene.hitTestOffering(540f, 1500f))
    }

    @Test fun screenToGroundClampsToPlacingArea() {
        val scene = renderer()
        // The edges clamp x to -3.7 and 3.7, but z to -3.1 at the top and 3.4 at the bottom.
        assertEquals(-3.7f, scene.screenToGround(0f, 50f)!!.first)
        assertEquals(3.7f, scene.screenToGround(1079f, 50f)!!.first)
        assertEquals(-3.1f, scene.screenToGround(540f, 0f)!!.second)
        assertEquals(3.4f, scene.screenToGround(540f, 1919f)!!.second)
    }

    @Test fun zoomClamps() {
        val scene = renderer()
        scene.zoom(100f)
        scene.onDrawFrame(null)
        val nearest = scene.screenToGround(300f, 1300f)
        scene.zoom(2f)
        scene.onDrawFrame(null)
        // Zooming in further after zoom(100) changes nothing, so the nearest limit is reached; the
        // same check after zoom(0.01) covers the farthest limit.
        assertEquals(nearest, scene.screenToGround(300f, 1300f))
        scene.zoom(0.01f)
        scene.onDrawFrame(null)
        val farthest = scene.screenToGround(300f, 1300f)
        assertNotEquals(nearest, farthest)
        scene.zoom(0.5f)
        scene.onDrawFrame(null)
        assertEquals(farthest, scene.screenToGround(300f, 1300f))
    }
}
