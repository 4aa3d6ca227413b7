/*
 * Checks that each repository change is sent as a JSON body to the URL stored under api_url, that
 * an error reply still lets the connection close, and that local state stays when no server
 * answers.
 */
package com.zenvalia.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.zenvalia.app.data.MemorialSpace
import com.zenvalia.app.data.OfferingType
import com.zenvalia.app.data.ZenvaliaRepository
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiTest {
    private val repo = ZenvaliaRepository(ApplicationProvider.getApplicationContext())

    @Test fun eachChangeReachesTheApi() {
        val bodies = LinkedBlockingQueue<JSONObject>()
        // Port 0 lets the system pick a free port, read back from server.address for the URL; a
        // response length of -1 below sends the 200 with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api.php") {
            bodies.add(JSONObject(String(it.requestBody.readBytes())))
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        server.start()
        prefs().edit().putString("api_url", "http://127.0.0.1:${server.address.port}/api.php").commit()
        // Waits up to ten seconds per request; a missing one yields null, whose toString is
        // "null", so the assertion fails instead of hanging.
        fun next() = bodies.poll(10, TimeUnit.SECONDS).toString()
        try {
            repo.saveSpace(MemorialSpace.GARDEN)
            assertEquals("""{"action":"set_space","space":"garden"}""", next())
            val item = repo.createOffering(OfferingType.BOUQUET, 1.5f, -2f)
            // Bodies are compared in call order, so each call's request must arrive before the
            // next call's.
            assertEquals("""{"action":"place_3d_offering","id":"${item.id}","type":"bouquet","x":1.5,"z":-2}""", next())
            item.x = 0.5f
            repo.syncPosition(item)
            assertEquals("""{"action":"move_3d_offering","id":"${item.id}","type":"bouquet","x":0.5,"z":-2}""", next())
            repo.markCareCompleted()
            // Completing a visit is expected to carry fixed service and provider values.
            assertEquals("""{"action":"complete_care_visit","service":"Full memorial care","provider":"Family"}""", next())
            repo.setCarePlan("yearly")
            assertEquals("""{"action":"set_care_plan","plan":"yearly"}""", next())
        } finally {
            server.stop(0)
        }
    }

    @Test fun connectionIsReleasedOnErrorStatus() {
        ServerSocket(0).use { server ->
            prefs().edit().putString("api_url", "http://127.0.0.1:${server.localPort}/api.php").commit()
            repo.setCarePlan("monthly")
            server.soTimeout = 10000
            // The request is read up to its first '}', the end of the flat JSON body, then a 500
            // with a five-byte body is sent; read returning -1 shows the client closed the
            // connection, while a client holding it open would hit the three-second timeout.
            server.accept().use { socket ->
                socket.soTimeout = 3000
                val input = socket.getInputStream()
                while (input.read() != '}'.code) Unit
                socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nerror".toByteArray())
                assertEquals(-1, input.read())
            }
        }
    }

    @Test fun localStateStaysWithoutServer() {
        prefs().edit().putString("api_url", "http://127.0.0.1:9/api.php").commit()
        repo.saveSpace(MemorialSpace.MAUSOLEUM)
        repo.markCareCompleted()
        // Gives the failing send time to finish before local values are checked; 0.02 is the
        // factor just after a visit, as in AppTest.
        Thread.sleep(500)
        assertEquals(MemorialSpace.MAUSOLEUM, repo.loadSpace())
        assertEquals(0.02f, repo.loadAgeFactor())
    }
}
