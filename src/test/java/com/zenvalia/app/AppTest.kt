/*
 * Drives the whole app through MainActivity: tab switching, the first-start space choice and its
 * survival of a restart, tap-to-place and drag-to-move, camera orbit and zoom, and the care
 * screen. Renderer checks go through drawScene, which draws a frame by hand and returns the live
 * MemorialRenderer.
 */
package com.zenvalia.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvalia.app.data.MemorialSpace
import com.zenvalia.app.data.OfferingType
import com.zenvalia.app.data.ZenvaliaRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A new repository on each use, so assertions read what was stored rather than the app's own
     * instance.
     */
    private val repo get() = ZenvaliaRepository(compose.activity)

    // Nothing listens on port 9, so the mirrored changes fail at once and stay on this machine.
    @Before fun localApi() = prefs().edit().putString("api_url", "http://127.0.0.1:9/api.php").apply()

    /**
     * Waiting for idle first lets the scene view be laid out before drawScene reads its size.
     */
    private fun scene() = compose.run { waitForIdle(); activity.drawScene() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun touch(block: androidx.compose.ui.test.TouchInjectionScope.() -> Unit) =
        compose.onNodeWithTag("scene").performTouchInput(block)

    @Test fun tabsShowTheirScreens() {
        AppTab.entries.forEach { compose.onNodeWithText(it.label).assertExists() }
        click("Family")
        compose.onNodeWithText(repo.profile.descriptor).assertExists()
        compose.onNodeWithText("“${repo.profile.quote}”").assertExists()
        click("Memories")
        compose.onNodeWithText("No offerings yet").assertExists()
        click("Care")
        compose.onNodeWithText("Complete care visit").assertExists()
    }

    @Test fun firstStartChoosesSpaceAndRestartKeepsIt() {
        click("Garden memorial")
        compose.onNodeWithText("Choose a memorial space").assertDoesNotExist()
        assertEquals(MemorialSpace.GARDEN, repo.loadSpace())
        // Recreating the activity rebuilds the remembered repository and renderer, so a hidden
        // chooser and the renderer's space both show the choice was stored.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Choose a memorial space").assertDoesNotExist()
        assertEquals(MemorialSpace.GARDEN, scene().space)
        click("Change space")
        click("Columbarium")
        assertEquals(MemorialSpace.COLUMBARIUM, scene().space)
    }

    @Test fun tapPlacesAndDragMovesOffering() {
        click("Lawn grave")
        click("Candle")
        val renderer = scene()
        touch { click(center) }
        val placed = repo.loadOfferings().single()
        assertEquals(OfferingType.CANDLE, placed.type)
        var end = Offset.Zero
        // The swipe starts on the candle just placed at the centre, so it moves that offering
        // instead of orbiting; the camera is untouched, so projecting the end point through the
        // same renderer must give the stored position.
        touch { end = center + Offset(60f, 30f); swipe(center, end) }
        val moved = repo.loadOfferings().single()
        assertEquals(placed.id, moved.id)
        assertEquals(renderer.screenToGround(end.x, end.y), moved.x to moved.z)
        click("Memories")
        compose.onNodeWithText("Candle").assertExists()
        compose.onNodeWithText("From You", substring = true).assertExists()
    }

    @Test fun dragOrbitsAndPinchZooms() {
        click("Lawn grave")
        val renderer = scene()
        val before = renderer.screenToGround(100f, 100f)
        // A swipe from near the left edge to near the right on an empty scene must orbit; the
        // frame drawn afterwards lets the next projection use the new camera.
        touch { swipe(centerLeft + Offset(10f, 0f), centerRight - Offset(10f, 0f)) }
        renderer.onDrawFrame(null)
        val orbited = renderer.screenToGround(100f, 100f)
        assertNotEquals(before, orbited)
        // Two fingers start 20 px either side of the centre and spread to the edges; neither
        // gesture may place an offering.
        touch { pinch(center - Offset(20f, 0f), centerLeft, center + Offset(20f, 0f), centerRight) }
        renderer.onDrawFrame(null)
        assertNotEquals(orbited, renderer.screenToGround(100f, 100f))
        assertEquals(0, repo.loadOfferings().size)
    }

    @Test fun careVisitRefreshesSceneAndPlanIsKept() {
        click("Lawn grave")
        click("Care")
        compose.onNodeWithText("Weathering: 14%").assertExists()
        click("Complete care visit")
        compose.onNodeWithText("Weathering: 2%").assertExists()
        click("Seasonal visit")
        click("Memorial")
        assertEquals(0.02f, scene().ageFactor)
        compose.activityRule.scenario.recreate()
        click("Care")
        // The chip's selectable modifier sits on the Text itself, so the text node carries the
        // selected state.
        compose.onNodeWithText("✓ Seasonal visit").assertIsSelected()
        assertEquals("seasonal", repo.loadCarePlan())
    }
}
