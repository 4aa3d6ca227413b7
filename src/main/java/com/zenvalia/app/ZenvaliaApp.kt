/*
 * Composes the whole app: a bottom bar switches between four screens that share one repository and
 * one OpenGL renderer built at first composition. The Memorial screen asks for a space until one
 * has been chosen, then shows the scene, where touches become placements, moves, orbits and zooms,
 * each placement or move written back through the repository. Memories lists the stored offerings,
 * Family shows the profile, and Care records visits and the plan, handing the new weathering value
 * straight to the renderer.
 */
package com.zenvalia.app

import android.opengl.GLSurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenvalia.app.data.MemorialSpace
import com.zenvalia.app.data.OfferingType
import com.zenvalia.app.data.ZenvaliaRepository
import com.zenvalia.app.scene.MemorialRenderer
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * Each pair is the key passed to setCarePlan and compared with loadCarePlan, then the label shown
 * on the chip; AppTest expects the key "seasonal" to survive a restart.
 */
private val carePlans = listOf("monthly" to "Monthly visit", "seasonal" to "Seasonal visit", "yearly" to "Yearly visit")

// A rounded choice, Sage when selected and Soft otherwise, as in the offering palette and the care plans.
private fun Modifier.chip(selected: Boolean, onClick: () -> Unit) =
    clip(RoundedCornerShape(12.dp)).background(if (selected) Sage else Soft).selectable(selected, onClick = onClick)

// One repository and one renderer serve all four tabs, so the Care tab can refresh the scene.
@Composable
fun ZenvaliaApp() {
    val context = LocalContext.current
    // remember keeps these across recompositions only; a recreated activity builds a new
    // repository, and a new renderer from the loaded values.
    val repo = remember { ZenvaliaRepository(context) }
    val renderer = remember {
        // The renderer starts from the stored space, offerings and age factor; later changes reach
        // it through its space, ageFactor and addOffering members, not by rebuilding it.
        MemorialRenderer(context, repo.loadSpace(), repo.loadOfferings()).apply { ageFactor = repo.loadAgeFactor() }
    }
    // Plain remember, not saveable state, so a recreated activity starts on MEMORIAL again.
    var tab by remember { mutableStateOf(AppTab.MEMORIAL) }
    Scaffold(
        containerColor = Cream,
        bottomBar = {
            NavigationBar(containerColor = Soft) {
                AppTab.entries.forEach {
                    NavigationBarItem(
                        selected = it == tab,
                        onClick = { tab = it },
                        icon = { Text(it.glyph, fontSize = 20.sp) },
                        label = { Text(it.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Only the selected tab's screen is in the composition, so leaving a tab drops its
            // remembered state and reopening it reads the repository afresh.
            when (tab) {
                AppTab.MEMORIAL -> MemorialScreen(repo, renderer)
                AppTab.MEMORIES -> MemoriesScreen(repo)
                AppTab.FAMILY -> FamilyScreen(repo)
                AppTab.CARE -> CareScreen(repo, renderer)
            }
        }
    }
}

@Composable
private fun ColumnScope.MemorialScreen(repo: ZenvaliaRepository, renderer: MemorialRenderer) {
    // The chooser stays open until a space has been chosen once; "Change space" reopens it.
    var choosing by remember { mutableStateOf(!repo.hasChosenSpace()) }
    var selected by remember { mutableStateOf(OfferingType.ROSE) }
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(repo.profile.name, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text(repo.profile.years, color = Sage)
        }
        if (!choosing) TextButton(onClick = { choosing = true }) { Text("Change space", color = Sage) }
    }
    if (choosing) {
        Text("Choose a memorial space", Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.SemiBold)
        Column(Modifier.verticalScroll(rememberScrollState())) {
            MemorialSpace.entries.forEach {
                Box(Modifier.fillMaxWidth().clickable {
                    // The choice is stored, flagged as made and handed to the live renderer, so a
                    // restart skips the chooser and the scene shows the new space at once.
                    repo.saveSpace(it)
                    repo.markSpaceChosen()
                    renderer.space = it
                    choosing = false
                }) { SpaceChooserItem(it, renderer.space) }
            }
        }
        // Returning early keeps the scene and the offering palette out of the composition while
        // the chooser is shown.
        return
    }
    // The view asks for an OpenGL ES 3 context; pointerInput is keyed on selected, so the gesture
    // handler restarts whenever another offering type is picked.
    AndroidView(
        factory = { GLSurfaceView(it).apply { setEGLContextClientVersion(3); setRenderer(renderer) } },
        modifier = Modifier.weight(1f).fillMaxWidth().testTag("scene").pointerInput(selected) {
            // A tap places the selected offering, a drag from an offering moves it, any other drag
            // orbits the camera and a pinch zooms.
            awaitEachGesture {
                val down = awaitFirstDown()
                // An offering under the first touch decides between moving it and orbiting;
                // hitTestOffering gives an id or null, and RulesTest expects the nearest offering
                // within reach.
                val moving = renderer.hitTestOffering(down.position.x, down.position.y)?.let(renderer::offeringById)
                var dragged = false
                // Runs until every pointer is up; dragged turns true once a second finger appears
                // or the first leaves the touch-slop circle around the down point, and then stays
                // true.
                do {
                    val event = awaitPointerEvent()
                    val change = event.changes[0]
                    if (event.changes.size > 1) {
                        // Marking a pinch as dragged keeps the lift from counting as a tap.
                        renderer.zoom(event.calculateZoom())
                        dragged = true
                    } else if (dragged || (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                        dragged = true
                        // Orbit uses only this event's horizontal delta, so vertical drags don't
                        // turn the camera; a move projects the finger onto the ground and writes x
                        // and z into the offering that offeringById returned, skipping points
                        // where screenToGround gives null.
                        if (moving == null) renderer.orbit(change.positionChange().x)
                        else renderer.screenToGround(change.position.x, change.position.y)?.let { (x, z) -> moving.x = x; moving.z = z }
                    }
                    event.changes.forEach { it.consume() }
                } while (event.changes.any { it.pressed })
                // The new position goes out through syncPosition and the full list is stored from
                // the renderer's snapshot; ApiTest expects a move_3d_offering request here.
                if (moving != null && dragged) {
                    repo.syncPosition(moving)
                    repo.saveOfferings(renderer.snapshotOfferings())
                } else if (!dragged) renderer.screenToGround(down.position.x, down.position.y)?.let { (x, z) ->
                    renderer.addOffering(repo.createOffering(selected, x, z))
                    repo.saveOfferings(renderer.snapshotOfferings())
                }
            }
        },
    )
    Row(Modifier.fillMaxWidth().padding(8.dp)) {
        OfferingType.entries.forEach {
            Column(
                Modifier.weight(1f).padding(4.dp).chip(it == selected) { selected = it }.padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(it.emoji, fontSize = 20.sp)
                Text(it.label, color = if (it == selected) Cream else Sage, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun MemoriesScreen(repo: ZenvaliaRepository) {
    // Read once when the tab opens; offerings placed while on another tab appear on the next
    // visit.
    val offerings = remember { repo.loadOfferings() }
    if (offerings.isEmpty()) Text("No offerings yet", Modifier.padding(16.dp), color = Sage)
    LazyColumn {
        items(offerings) {
            Row(Modifier.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(it.type.emoji, fontSize = 24.sp)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(it.type.label, fontWeight = FontWeight.SemiBold)
                    // createdAt is read as epoch milliseconds and formatted in the default
                    // locale's date style.
                    Text("From ${it.from} · ${DateFormat.getDateInstance().format(Date(it.createdAt))}", color = Sage, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun FamilyScreen(repo: ZenvaliaRepository) {
    Column(Modifier.padding(16.dp)) {
        Text(repo.profile.name, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Text(repo.profile.years, color = Sage)
        Text(repo.profile.descriptor, Modifier.padding(top = 12.dp))
        Text("“${repo.profile.quote}”", Modifier.padding(top = 12.dp), fontStyle = FontStyle.Italic, color = Sage)
    }
}

@Composable
private fun CareScreen(repo: ZenvaliaRepository, renderer: MemorialRenderer) {
    // Both values are read when the tab opens and kept locally so the heading and check marks
    // redraw on change.
    var age by remember { mutableFloatStateOf(repo.loadAgeFactor()) }
    var plan by remember { mutableStateOf(repo.loadCarePlan()) }
    Column(Modifier.padding(16.dp)) {
        // An age factor of 0.14 shows "Weathering: 14%", and 0.02 after a visit shows 2%, as
        // AppTest expects.
        Text("Weathering: ${(age * 100).roundToInt()}%", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // After the visit is marked, the factor is read back from the repository rather than set
        // here, then given to the renderer so the Memorial scene weathers without a rebuild.
        Button(
            onClick = {
                repo.markCareCompleted()
                age = repo.loadAgeFactor()
                renderer.ageFactor = age
            },
            Modifier.padding(vertical = 12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Sage),
        ) { Text("Complete care visit") }
        Text("Care plan", fontWeight = FontWeight.SemiBold)
        // Tapping a plan stores its key and moves the check mark and Sage highlight to it; tapping
        // the current plan calls setCarePlan again.
        carePlans.forEach { (key, label) ->
            Text(
                (if (key == plan) "✓ " else "") + label,
                Modifier.fillMaxWidth().padding(vertical = 4.dp).chip(key == plan) { repo.setCarePlan(key); plan = key }.padding(12.dp),
                color = if (key == plan) Cream else Sage,
            )
        }
    }
}
