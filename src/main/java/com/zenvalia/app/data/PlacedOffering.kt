/*
 * Describes one offering placed at an x, z floor position.
 */
package com.zenvalia.app.data

data class PlacedOffering(
    val id: String,
    val type: OfferingType,
    var x: Float,
    var z: Float,
    val createdAt: Long = System.currentTimeMillis(),
    val from: String = "You",
)
