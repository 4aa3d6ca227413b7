/*
 * Renders an interactive 3D memorial scene with OpenGL ES 3.0: one of four fixed environment
 * layouts, plus a list of placed offerings, seen from a camera that orbits the origin.
 * onSurfaceCreated builds the shader program, the unit meshes and three textures, and
 * onSurfaceChanged sets the projection. onDrawFrame then clears to a per-space sky colour,
 * rebuilds the view-projection matrix vp, draws the layout and finally the offerings. Every
 * primitive goes through draw(), which places a unit mesh and passes a material number that picks
 * the fragment shader's shading branch. UI-thread calls edit and hit-test the offerings list under
 * a lock on that list while the GL thread draws it, and the picking methods reuse the vp of the
 * last drawn frame.
 */
package com.zenvalia.app.scene

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30.*
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zenvalia.app.R
import com.zenvalia.app.data.MemorialSpace
import com.zenvalia.app.data.OfferingType
import com.zenvalia.app.data.PlacedOffering
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

class MemorialRenderer(
    private val context: Context,
    initialSpace: MemorialSpace,
    initialOfferings: List<PlacedOffering>,
) : GLSurfaceView.Renderer {
    /**
     * Read by the render thread on every frame to pick both the sky colour and the layout, so a
     * new value shows on the next frame.
     */
    @Volatile var space = initialSpace
    private val offerings = initialOfferings.toMutableList()
    /**
     * Yaw is in radians around the Y axis, distance is the horizontal radius of the orbit, and
     * height is the camera's fixed Y.
     */
    private var cameraYaw = 0f; private var cameraDistance = 8.2f; private var cameraHeight = 4.6f
    /**
     * Weathering level: it scales grass count, height and weed share, and is sent to the shader as
     * uAge to blend in dirt and moss patches.
     */
    @Volatile var ageFactor = 0.12f
    /**
     * Base time for the candle flicker animation.
     */
    private var startTime = System.nanoTime()
    /**
     * Start at 1 so the aspect ratio and the pixel-to-NDC divisions stay finite before
     * onSurfaceChanged runs.
     */
    private var width = 1; private var height = 1
    /**
     * Reused scratch matrices; vp holds projection × view from the latest frame and is also read
     * by the picking methods.
     */
    private val projection = FloatArray(16); private val view = FloatArray(16); private val vp = FloatArray(16)
    private val model = FloatArray(16); private val mvp = FloatArray(16)
    private var program = 0
    private var grassTex = 0; private var concreteTex = 0; private var stoneTex = 0
    /**
     * All meshes are unit-sized around the origin and are built in onSurfaceCreated, so they must
     * not be used before then.
     */
    private lateinit var cube: Mesh; private lateinit var plane: Mesh; private lateinit var cylinder: Mesh; private lateinit var petal: Mesh

    data class Mesh(val vertices: FloatBuffer, val count: Int) {
        // Interleaved layout: position (3 floats) followed by normal (3 floats), 24-byte stride
        fun draw(program: Int) {
            // Attributes come from client memory (no buffer object), so the buffer must stay alive
            // and direct until glDrawArrays returns.
            val pos = glGetAttribLocation(program, "aPos")
            val norm = glGetAttribLocation(program, "aNormal")
            vertices.position(0)
            glVertexAttribPointer(pos, 3, GL_FLOAT, false, 24, vertices)
            glEnableVertexAttribArray(pos)
            // Moving the buffer position to float 3 makes the normal pointer start 12 bytes into
            // each 24-byte vertex.
            vertices.position(3)
            glVertexAttribPointer(norm, 3, GL_FLOAT, false, 24, vertices)
            glEnableVertexAttribArray(norm)
            glDrawArrays(GL_TRIANGLES, 0, count)
        }
    }

    /**
     * Runs on each new EGL context, so the program, meshes and textures are rebuilt here.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        glEnable(GL_DEPTH_TEST)
        glEnable(GL_BLEND)
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        program = createProgram(VERT, FRAG)
        // 18 sides gives a cylinder of 18 × 9 = 162 vertices.
        cube = makeCube(); plane = makePlane(); cylinder = makeCylinder(18); petal = makePetal()
        grassTex = loadTexture(R.drawable.grass_path)
        concreteTex = loadTexture(R.drawable.weathered_concrete)
        stoneTex = loadTexture(R.drawable.stone_floor)
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        width = w.coerceAtLeast(1); height = h.coerceAtLeast(1)
        glViewport(0, 0, width, height)
        // 46° vertical field of view, near plane 0.1, far plane 60.
        Matrix.perspectiveM(projection, 0, 46f, width.toFloat() / height, 0.1f, 60f)
    }

    override fun onDrawFrame(gl: GL10?) {
        val sky = when (space) {
            MemorialSpace.LAWN -> floatArrayOf(.54f,.67f,.70f,1f)
            MemorialSpace.GARDEN -> floatArrayOf(.49f,.62f,.57f,1f)
            MemorialSpace.COLUMBARIUM -> floatArrayOf(.20f,.22f,.22f,1f)
            MemorialSpace.MAUSOLEUM -> floatArrayOf(.16f,.16f,.15f,1f)
        }
        glClearColor(sky[0], sky[1], sky[2], 1f); glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
        // Camera sits on a circle around the Y axis; at yaw 0 it is at (0, 4.6, 8.2) looking at
        // (0, 1.05, 0).
        val ex = sin(cameraYaw) * cameraDistance
        val ez = cos(cameraYaw) * cameraDistance
        Matrix.setLookAtM(view, 0, ex, cameraHeight, ez, 0f, 1.05f, 0f, 0f, 1f, 0f)
        Matrix.multiplyMM(vp, 0, projection, 0, view, 0)
        glUseProgram(program)
        when (space) {
            MemorialSpace.LAWN -> drawLawn(); MemorialSpace.GARDEN -> drawGarden()
            MemorialSpace.COLUMBARIUM -> drawColumbarium(); MemorialSpace.MAUSOLEUM -> drawMausoleum()
        }
        // The lock is held for the whole offerings pass, so list edits from other threads wait
        // until it finishes.
        synchronized(offerings) { offerings.forEach { drawOffering(it) } }
    }

    /**
     * A 100-pixel drag lowers yaw by 0.55 radians.
     */
    fun orbit(deltaX: Float) { cameraYaw -= deltaX * 0.0055f }
    /**
     * A scale above 1 moves the camera closer: 8.2 / 1.2 ≈ 6.83; the result is clamped to 4.5..12.
     */
    fun zoom(scale: Float) { cameraDistance = (cameraDistance / scale).coerceIn(4.5f, 12.0f) }

    // Casts a ray through the screen point and intersects it with the ground plane at y = 0.05
    fun screenToGround(x: Float, y: Float): Pair<Float, Float>? {
        // Fails and returns null if vp is singular, as it is while still all zeros before the
        // first frame.
        val inv = FloatArray(16); if (!Matrix.invertM(inv, 0, vp, 0)) return null
        // Pixel to normalized device coordinates, with Y flipped because screen Y grows downward.
        val nx = (2f * x / width) - 1f; val ny = 1f - (2f * y / height)
        // The same screen point on the near (z = −1) and far (z = 1) clip planes gives two points
        // on the pick ray.
        val a = floatArrayOf(nx, ny, -1f, 1f); val b = floatArrayOf(nx, ny, 1f, 1f)
        val wa = FloatArray(4); val wb = FloatArray(4)
        Matrix.multiplyMV(wa, 0, inv, 0, a, 0); Matrix.multiplyMV(wb, 0, inv, 0, b, 0)
        // Perspective divide turns the homogeneous results into world positions.
        for (i in 0..2) { wa[i] /= wa[3]; wb[i] /= wb[3] }
        // A ray almost parallel to the ground never meets it.
        val dy = wb[1] - wa[1]; if (abs(dy) < 0.0001f) return null
        // A negative t means the plane lies behind the near point.
        val t = (0.05f - wa[1]) / dy; if (t < 0f) return null
        // The hit is clamped to the placement area: x in −3.7..3.7, z in −3.1..3.4.
        return (wa[0] + (wb[0] - wa[0]) * t).coerceIn(-3.7f, 3.7f) to (wa[2] + (wb[2] - wa[2]) * t).coerceIn(-3.1f, 3.4f)
    }

    fun addOffering(item: PlacedOffering) = synchronized(offerings) { offerings.add(item) }
    fun setOfferings(items: List<PlacedOffering>) = synchronized(offerings) { offerings.clear(); offerings.addAll(items) }
    /**
     * Each element is copied via its data-class copy, so callers can keep the list while this one
     * keeps changing.
     */
    fun snapshotOfferings(): List<PlacedOffering> = synchronized(offerings) { offerings.map { it.copy() } }
    /**
     * Returns the stored object itself, not a copy.
     */
    fun offeringById(id: String): PlacedOffering? = synchronized(offerings) { offerings.firstOrNull { it.id == id } }


    /**
     * Projects each offering's anchor point (0.55 up for candles, 0.45 for flowers) to screen and
     * returns the id of the nearest one within 90 pixels. Offerings behind the camera are skipped,
     * and on a tie the earlier offering wins because the test is strict.
     */
    fun hitTestOffering(x: Float, y: Float): String? {
        var best: String? = null; var bestD = 90f
        synchronized(offerings) {
            for (o in offerings) {
                val p = project(o.x, if (o.type == OfferingType.CANDLE) .55f else .45f, o.z) ?: continue
                val d = hypot(p.first - x, p.second - y)
                if (d < bestD) { bestD = d; best = o.id }
            }
        }
        return best
    }

    private fun project(x: Float, y: Float, z: Float): Pair<Float, Float>? {
        val p = floatArrayOf(x, y, z, 1f); val c = FloatArray(4); Matrix.multiplyMV(c, 0, vp, 0, p, 0)
        // A clip w of zero or less means the point is at or behind the camera plane.
        if (c[3] <= 0f) return null
        val nx = c[0] / c[3]; val ny = c[1] / c[3]
        // Inverse of the mapping in screenToGround: NDC back to pixels with Y pointing down.
        return ((nx + 1f) * 0.5f * width) to ((1f - ny) * 0.5f * height)
    }

    private fun drawLawn() {
        // The last argument is the material: 1 is grass texture, 2 concrete, 3 stone, and any
        // other value is flat colour with noise.
        draw(plane, 0f,0f,0f, 8f,1f,8f, color(.22f,.36f,.16f),1f)
        draw(plane, 0f,.012f,.45f, 2.25f,1f,4.2f, color(.28f,.21f,.13f),3f)
        draw(cube, 0f,.16f,.42f, 2f,.30f,3.35f, color(.43f,.43f,.40f),2f)
        draw(cube, 0f,1.34f,-.74f, 1.62f,2.08f,.30f, color(.51f,.51f,.48f),2f)
        draw(cube, 0f,1.35f,-.91f, 1.20f,.92f,.035f, color(.28f,.29f,.27f),2f)
        drawGrassAndWeeds(44, ageFactor); drawShrub(-2.6f,-1.4f,.72f); drawShrub(2.6f,-1.4f,.72f)
    }

    private fun drawGarden() {
        draw(plane, 0f,0f,0f, 8f,1f,8f, color(.19f,.34f,.17f),1f)
        draw(plane, 0f,.012f,.55f, 3.5f,1f,3.9f, color(.31f,.24f,.16f),3f)
        draw(cube, 0f,.25f,.45f, 2.4f,.46f,2.7f, color(.52f,.49f,.44f),2f)
        draw(cube, 0f,.74f,-.55f, 1.55f,.80f,.32f, color(.48f,.46f,.42f),2f)
        // Seven shrubs at x = −2.55..2.55 in steps of 0.85; z shifts back 0.08 per step away from
        // centre, and size alternates 0.47 (even i) and 0.38 (odd i).
        repeat(7) { i -> drawShrub((i - 3) * .85f, -2.2f + abs(i - 3) * .08f, .38f + ((i+1) % 2) * .09f) }
        // The garden looks 0.12 older than ageFactor, capped at 1.
        drawGrassAndWeeds(70, (ageFactor+.12f).coerceAtMost(1f))
    }

    private fun drawColumbarium() {
        draw(plane, 0f,0f,0f, 7f,1f,7f, color(.35f,.34f,.31f),2f)
        draw(cube, 0f,2.50f,-2.25f, 7f,5f,.35f, color(.50f,.49f,.46f),2f)
        // A 3 × 7 niche grid with x from −2.58 to 2.58 and rows at y 0.75, 2.0 and 3.25; each
        // niche is a dark recess with a lighter plate in front of it.
        for (r in 0..2) for (c in -3..3) {
            val x = c * .86f; val y = .75f + r * 1.25f
            draw(cube, x,y,-2.04f, .72f,.90f,.05f, color(.30f,.30f,.29f),2f)
            draw(cube, x,y,-1.99f, .58f,.68f,.025f, color(.43f,.42f,.39f),2f)
        }
        draw(cube, 0f,.18f,-.55f, 3.3f,.32f,1.45f, color(.45f,.43f,.39f),2f)
    }

    private fun drawMausoleum() {
        draw(plane, 0f,0f,0f, 7f,1f,7f, color(.42f,.40f,.36f),2f)
        draw(cube, 0f,2.35f,-2.5f, 7f,4.7f,.30f, color(.48f,.46f,.42f),2f)
        draw(cube, -2.60f,1.9f,-.65f, .42f,3.8f,.42f, color(.54f,.52f,.48f),2f)
        draw(cube, 2.60f,1.9f,-.65f, .42f,3.8f,.42f, color(.54f,.52f,.48f),2f)
        draw(cube, 0f,.38f,-1.35f, 2.25f,.72f,.62f, color(.50f,.48f,.44f),2f)
        draw(cube, 0f,1.25f,-2.29f, 1.60f,1.15f,.04f, color(.26f,.26f,.24f),2f)
    }

    private fun drawGrassAndWeeds(count: Int, age: Float) {
        // Blade count is count × (0.28 + 0.72 × age): 44 at age 0.12 gives 16 tries, and at age 1
        // all 44. Positions come from hash(i), so they stay the same every frame, with x in
        // −3.5..3.5 and z in −2.6..3.4.
        repeat((count * (.28f + .72f * age)).toInt()) { i ->
            val x = hash(i * 17 + 5) * 7f - 3.5f; val z = hash(i * 31 + 9) * 6f - 2.6f
            // Keep the central path area clear
            if (abs(x) < 1.25f && z > -1.1f && z < 2.4f) return@repeat
            // Height runs from 0.05 up to 0.05 + 0.08 + 0.42 × age.
            val h = .05f + hash(i * 7 + 2) * (.08f + .42f * age)
            // About 36 % × age of blades become brown weeds.
            val weed = hash(i * 11 + 1) < .36f * age
            // Cubes are centred, so lifting by h/2 rests each blade's base on the ground.
            draw(cube, x,h/2f,z, .018f,h,.018f, if (weed) color(.37f,.30f,.14f) else color(.14f,.31f,.10f),5f)
        }
    }

    /**
     * Two overlapping boxes, the second smaller one offset up and to the side, make a rough bush
     * of size s.
     */
    private fun drawShrub(x: Float, z: Float, s: Float) {
        draw(cube, x,s*.38f,z, s,s*.76f,s, color(.12f,.28f,.11f),5f)
        draw(cube, x+s*.25f,s*.58f,z-s*.10f, s*.55f,s*.58f,s*.60f, color(.16f,.34f,.13f),5f)
    }

    private fun drawOffering(o: PlacedOffering) {
        // Age in days from the createdAt millisecond timestamp.
        val ageDays = (System.currentTimeMillis() - o.createdAt) / 86_400_000f
        when (o.type) {
            OfferingType.CANDLE -> {
                draw(cylinder,o.x,.28f,o.z,.15f,.50f,.15f, color(.88f,.82f,.65f),2f)
                val sec = (System.nanoTime()-startTime)/1_000_000_000f
                // Two sine waves vary the flame height by up to about ±23 %, and the x term
                // offsets the phase so candles at different x don't flicker in step.
                val flame = 1f + sin(17f*sec+o.x*4f)*.16f + sin(29f*sec)*.07f
                // Emissive 1 adds the base colour again in the shader, so the flame stays bright
                // whatever the lighting.
                draw(petal,o.x,.63f,o.z,.13f,.24f*flame,.13f, color(1f,.47f,.08f),4f,1f)
                draw(petal,o.x,.66f,o.z,.07f,.13f*flame,.07f, color(1f,.92f,.38f),4f,1f)
            }
            else -> {
                // Wilt reaches 1 after 10 days, shortening the stem from 0.55 to 0.37.
                val wilt = (ageDays / 10f).coerceIn(0f,1f)
                val stem = .55f - .18f*wilt
                // ROSE draws 1 bloom, LILIES 5, and every other non-candle type 7.
                repeat(when(o.type){OfferingType.ROSE->1; OfferingType.LILIES->5; else->7}) { i ->
                    val a = i * 2.399f; val r = (i % 3) * .05f; val x = o.x + cos(a)*r; val z = o.z + sin(a)*r
                    draw(cylinder,x,stem/2f,z,.018f,stem,.018f, color(.11f,.34f,.12f),5f)
                    val c = when(o.type){
                        OfferingType.ROSE -> color(.68f,.04f,.07f)
                        OfferingType.LILIES -> color(.92f,.91f,.82f)
                        else -> if(i%2==0) color(.76f,.22f,.34f) else color(.94f,.73f,.42f)
                    }
                    // A step of 2π/5 spaces the five petals evenly around the stem top.
                    repeat(5){ p -> val pa=p*(2f*PI.toFloat()/5); draw(petal,x+cos(pa)*.055f,stem,z+sin(pa)*.055f,.11f,.035f,.065f,c,4f) }
                    // Small cube as the flower centre, just above the petal ring.
                    draw(cube,x,stem+.005f,z,.07f,.07f,.07f, color(.84f,.61f,.17f),4f)
                }
            }
        }
    }

    /**
     * Translate then scale, so the unit mesh takes size (sx, sy, sz) centred at (tx, ty, tz).
     * Every uniform and all three texture units are set again on each call.
     */
    private fun draw(mesh: Mesh, tx: Float, ty: Float, tz: Float, sx: Float, sy: Float, sz: Float, rgba: FloatArray, material: Float, emissive: Float = 0f) {
        Matrix.setIdentityM(model,0); Matrix.translateM(model,0,tx,ty,tz); Matrix.scaleM(model,0,sx,sy,sz)
        Matrix.multiplyMM(mvp,0,vp,0,model,0)
        glUniformMatrix4fv(glGetUniformLocation(program,"uMVP"),1,false,mvp,0)
        glUniformMatrix4fv(glGetUniformLocation(program,"uModel"),1,false,model,0)
        glUniform4fv(glGetUniformLocation(program,"uColor"),1,rgba,0)
        glUniform1f(glGetUniformLocation(program,"uMaterial"),material)
        glUniform1f(glGetUniformLocation(program,"uAge"),ageFactor)
        glUniform1f(glGetUniformLocation(program,"uEmissive"),emissive)
        bindTexture(0, grassTex, "uGrassTex")
        bindTexture(1, concreteTex, "uConcreteTex")
        bindTexture(2, stoneTex, "uStoneTex")
        mesh.draw(program)
    }

    private fun color(r:Float,g:Float,b:Float,a:Float=1f)=floatArrayOf(r,g,b,a)
    /**
     * Deterministic pseudo-random value in [0, 1): the fractional part of a scaled sine, always
     * the same for the same i.
     */
    private fun hash(i:Int):Float{val x=sin(i*12.9898)*43758.5453; return (x-floor(x)).toFloat()}
    /**
     * GL client arrays need a direct, native-order buffer, and the position is rewound so reads
     * start at the first float.
     */
    private fun buffer(a:FloatArray):FloatBuffer=ByteBuffer.allocateDirect(a.size*4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply{put(a);position(0)}
    /**
     * Unit square in the XZ plane at y = 0, made of two triangles with upward normals.
     */
    private fun makePlane()=Mesh(buffer(floatArrayOf(-.5f,0f,-.5f,0f,1f,0f,.5f,0f,-.5f,0f,1f,0f,.5f,0f,.5f,0f,1f,0f,-.5f,0f,-.5f,0f,1f,0f,.5f,0f,.5f,0f,1f,0f,-.5f,0f,.5f,0f,1f,0f)),6)

    /**
     * Unit triangle in the XY plane, emitted twice with opposite normals and reversed winding so
     * both sides are lit.
     */
    private fun makePetal()=Mesh(buffer(floatArrayOf(0f,.5f,0f,0f,0f,1f,-.5f,-.5f,0f,0f,0f,1f,.5f,-.5f,0f,0f,0f,1f,0f,.5f,0f,0f,0f,-1f,.5f,-.5f,0f,0f,0f,-1f,-.5f,-.5f,0f,0f,0f,-1f)),6)

    /**
     * Six faces × two triangles = 36 vertices, each face with a flat normal.
     */
    private fun makeCube():Mesh{
        val v=mutableListOf<Float>()
        val p=arrayOf(floatArrayOf(-.5f,-.5f,-.5f),floatArrayOf(.5f,-.5f,-.5f),floatArrayOf(.5f,.5f,-.5f),floatArrayOf(-.5f,.5f,-.5f),floatArrayOf(-.5f,-.5f,.5f),floatArrayOf(.5f,-.5f,.5f),floatArrayOf(.5f,.5f,.5f),floatArrayOf(-.5f,.5f,.5f))
        // Each quad a,b,c,d is split into the triangles a,b,c and a,c,d.
        fun face(n:FloatArray,a:FloatArray,b:FloatArray,c:FloatArray,d:FloatArray){listOf(a,b,c,a,c,d).forEach{q-> v+=listOf(q[0],q[1],q[2],n[0],n[1],n[2])}}
        face(floatArrayOf(0f,0f,-1f),p[0],p[3],p[2],p[1]); face(floatArrayOf(0f,0f,1f),p[4],p[5],p[6],p[7]); face(floatArrayOf(-1f,0f,0f),p[0],p[4],p[7],p[3])
        face(floatArrayOf(1f,0f,0f),p[1],p[2],p[6],p[5]); face(floatArrayOf(0f,1f,0f),p[3],p[7],p[6],p[2]); face(floatArrayOf(0f,-1f,0f),p[0],p[1],p[5],p[4])
        return Mesh(buffer(v.toFloatArray()),36)
    }

    /**
     * Open-bottom cylinder of radius 0.5 and height 1 centred at the origin: per side, two wall
     * triangles with radial normals and one top-cap triangle facing up.
     */
    private fun makeCylinder(sides:Int):Mesh{
        val v=mutableListOf<Float>()
        fun add(x:Float,y:Float,z:Float,nx:Float,ny:Float,nz:Float){v+=listOf(x,y,z,nx,ny,nz)}
        for(i in 0 until sides){val a=i*2f*PI.toFloat()/sides; val b=(i+1)*2f*PI.toFloat()/sides; val ax=cos(a)*.5f; val az=sin(a)*.5f; val bx=cos(b)*.5f; val bz=sin(b)*.5f
            add(ax,-.5f,az,cos(a),0f,sin(a)); add(bx,-.5f,bz,cos(b),0f,sin(b)); add(bx,.5f,bz,cos(b),0f,sin(b))
            add(ax,-.5f,az,cos(a),0f,sin(a)); add(bx,.5f,bz,cos(b),0f,sin(b)); add(ax,.5f,az,cos(a),0f,sin(a))
            add(0f,.5f,0f,0f,1f,0f); add(bx,.5f,bz,0f,1f,0f); add(ax,.5f,az,0f,1f,0f)
        }
        return Mesh(buffer(v.toFloatArray()),v.size/6)
    }

    /**
     * Binds the texture to the given unit and points the sampler uniform at that unit.
     */
    private fun bindTexture(unit:Int,texture:Int,uniform:String){glActiveTexture(GL_TEXTURE0+unit); glBindTexture(GL_TEXTURE_2D,texture); glUniform1i(glGetUniformLocation(program,uniform),unit)}

    /**
     * Repeat wrapping is needed because the shader's world-space UVs run well past 0..1; the
     * bitmap is recycled after upload since GL keeps its own copy.
     */
    private fun loadTexture(resId:Int):Int{
        val ids=IntArray(1); glGenTextures(1,ids,0); glBindTexture(GL_TEXTURE_2D,ids[0])
        glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_LINEAR_MIPMAP_LINEAR); glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_S,GL_REPEAT); glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_T,GL_REPEAT)
        val bitmap:Bitmap=BitmapFactory.decodeResource(context.resources,resId)
        GLUtils.texImage2D(GL_TEXTURE_2D,0,bitmap,0); glGenerateMipmap(GL_TEXTURE_2D); bitmap.recycle()
        return ids[0]
    }

    private fun compileShader(type:Int,s:String):Int{val sh=glCreateShader(type); glShaderSource(sh,s); glCompileShader(sh); return sh}
    /**
     * The shaders are flagged for deletion once linked, so GL frees them together with the
     * program.
     */
    private fun createProgram(vs:String,fs:String):Int{val p=glCreateProgram(); val v=compileShader(GL_VERTEX_SHADER,vs); val f=compileShader(GL_FRAGMENT_SHADER,fs); glAttachShader(p,v); glAttachShader(p,f); glLinkProgram(p); glDeleteShader(v); glDeleteShader(f); return p}

    companion object {
        /**
         * Passes the world position and the world-transformed normal to the fragment stage; the
         * clip position comes from uMVP.
         */
        private const val VERT = """#version 300 es
        precision highp float; layout(location=0) in vec3 aPos; layout(location=1) in vec3 aNormal;
        uniform mat4 uMVP; uniform mat4 uModel; out vec3 vNormal; out vec3 vWorld;
        void main(){ vec4 w=uModel*vec4(aPos,1.0); vWorld=w.xyz; vNormal=mat3(uModel)*aNormal; gl_Position=uMVP*vec4(aPos,1.0); }
        """
        /**
         * Planar UVs follow the dominant normal axis. Material 1 blends brown dirt where noise >
         * 0.60 and material 2 blends green moss where noise > 0.72, both scaled by uAge. Light is
         * 0.31 ambient plus 0.69 Lambert diffuse, and alpha comes from uColor.
         */
        private const val FRAG = """#version 300 es
        precision highp float; in vec3 vNormal; in vec3 vWorld; uniform vec4 uColor; uniform float uMaterial; uniform float uAge; uniform float uEmissive; uniform sampler2D uGrassTex; uniform sampler2D uConcreteTex; uniform sampler2D uStoneTex; out vec4 outColor;
        float hash(vec2 p){ return fract(sin(dot(p,vec2(127.1,311.7)))*43758.5453); }
        vec2 surfaceUV(vec3 n){ vec3 a=abs(n); if(a.y>a.x&&a.y>a.z) return vWorld.xz*.42; if(a.z>a.x) return vWorld.xy*.48; return vWorld.zy*.48; }
        void main(){ vec3 n=normalize(vNormal); vec3 l=normalize(vec3(-0.4,0.85,0.32)); float diff=max(dot(n,l),0.0); float noise=hash(vWorld.xz*11.7); vec2 uv=surfaceUV(n);
          vec3 c=uColor.rgb; if(uMaterial>0.5&&uMaterial<1.5){ c=texture(uGrassTex,uv).rgb; c=mix(c,vec3(.27,.20,.11),uAge*.38*step(.60,noise)); }
          else if(uMaterial>1.5&&uMaterial<2.5){ c=texture(uConcreteTex,uv).rgb; c=mix(c,vec3(.18,.25,.16),uAge*.22*step(.72,noise)); }
          else if(uMaterial>2.5&&uMaterial<3.5){ c=texture(uStoneTex,uv).rgb; c*=.82+noise*.15; }
          else { c*=.84+noise*.18; }
          vec3 lit=c*(0.31+0.69*diff)+vec3(uEmissive)*c; outColor=vec4(lit,uColor.a); }
        """
    }
}
