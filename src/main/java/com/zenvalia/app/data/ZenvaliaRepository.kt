/*
 * Keeps the memorial space, placed offerings, last care time and care plan in the "zenvalia"
 * SharedPreferences, and most changes also send a JSON POST. Local writes use apply, so they
 * finish asynchronously. Each post runs on its own thread, and any exception there is caught and
 * dropped. Locally the enum names are stored as they are, while remote bodies use lowercase names.
 */
package com.zenvalia.app.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Saves local state and mirrors key changes to the remote memorial API. */
class ZenvaliaRepository(context: Context) {
    private val prefs = context.getSharedPreferences("zenvalia", Context.MODE_PRIVATE)
    val profile = MemorialProfile()

    /**
     * valueOf throws on an unknown stored name, so the result falls back to LAWN.
     */
    fun loadSpace(): MemorialSpace = runCatching {
        MemorialSpace.valueOf(prefs.getString("space", MemorialSpace.LAWN.name) ?: MemorialSpace.LAWN.name)
    }.getOrDefault(MemorialSpace.LAWN)

    fun saveSpace(space: MemorialSpace) {
        prefs.edit().putString("space", space.name).apply()
        post(JSONObject().put("action", "set_space").put("space", space.name.lowercase()))
    }

    /**
     * This flag is separate from the space value, and saveSpace never sets it.
     */
    fun hasChosenSpace(): Boolean = prefs.getBoolean("space_chosen", false)
    fun markSpaceChosen() = prefs.edit().putBoolean("space_chosen", true).apply()

    fun loadOfferings(): List<PlacedOffering> {
        val raw = prefs.getString("offerings", "[]") ?: "[]"
        // Only a whole-array parse failure is caught. An item without id, x or z, or with an
        // unknown type name, throws from here.
        val array = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            // If createdAt is missing it becomes the load time, and if from is missing it becomes
            // "You".
            PlacedOffering(
                id = item.getString("id"),
                type = OfferingType.valueOf(item.getString("type")),
                x = item.getDouble("x").toFloat(),
                z = item.getDouble("z").toFloat(),
                createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                from = item.optString("from", "You"),
            )
        }
    }

    /**
     * Replaces the whole stored list and makes no post.
     */
    fun saveOfferings(items: List<PlacedOffering>) {
        val array = JSONArray()
        items.forEach {
            array.put(JSONObject()
                .put("id", it.id).put("type", it.type.name).put("x", it.x).put("z", it.z)
                .put("createdAt", it.createdAt).put("from", it.from))
        }
        prefs.edit().putString("offerings", array.toString()).apply()
    }

    fun createOffering(type: OfferingType, x: Float, z: Float): PlacedOffering {
        // The random id is what syncPosition later uses to match this offering remotely. The item
        // is not persisted here.
        val item = PlacedOffering(UUID.randomUUID().toString(), type, x, z)
        post(JSONObject().put("action", "place_3d_offering")
            .put("id", item.id).put("type", type.name.lowercase()).put("x", x).put("z", z))
        return item
    }

    /**
     * Sends the item's current x and z, so the caller must update them first. Nothing is stored
     * locally.
     */
    fun syncPosition(item: PlacedOffering) {
        post(JSONObject().put("action", "move_3d_offering")
            .put("id", item.id).put("type", item.type.name.lowercase()).put("x", item.x).put("z", item.z))
    }

    fun loadAgeFactor(): Float {
        // With no care recorded, the default is four days ago, which gives 0.14.
        val last = prefs.getLong("last_care", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000)
        val days = (System.currentTimeMillis() - last) / (24f * 60 * 60 * 1000)
        // Each bound is inclusive: 36 hours gives 1.5 days and 0.14, 10 days gives 0.28, and over
        // 180 days gives 1.
        return when {
            days <= 1 -> 0.02f
            days <= 7 -> 0.14f
            days <= 14 -> 0.28f
            days <= 30 -> 0.46f
            days <= 90 -> 0.66f
            days <= 180 -> 0.82f
            else -> 1f
        }
    }

    fun markCareCompleted() {
        // The next loadAgeFactor then returns 0.02.
        prefs.edit().putLong("last_care", System.currentTimeMillis()).apply()
        post(JSONObject().put("action", "complete_care_visit").put("service", "Full memorial care").put("provider", "Family"))
    }

    fun setCarePlan(key: String) {
        prefs.edit().putString("care_plan", key).apply()
        post(JSONObject().put("action", "set_care_plan").put("plan", key))
    }

    fun loadCarePlan(): String = prefs.getString("care_plan", "") ?: ""

    private fun post(body: JSONObject) {
        // A new thread per call means posts may reach the server out of order.
        Thread {
            runCatching {
                val connection = URL(prefs.getString("api_url", "https://memorial.example/api.php")).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/json")
                try {
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                    // Reading the response completes the exchange. An error status makes this
                    // throw, and runCatching catches it.
                    connection.inputStream.use { it.readBytes() }
                } finally {
                    connection.disconnect()
                }
            }
        }.start()
    }
}
