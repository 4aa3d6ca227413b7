/*
 * Lists offering kinds, each with a display label and emoji.
 */
package com.zenvalia.app.data

enum class OfferingType(val label: String, val emoji: String) {
    ROSE("Rose", "🌹"),
    LILIES("Lilies", "🤍"),
    BOUQUET("Bouquet", "💐"),
    CANDLE("Candle", "🕯"),
}
