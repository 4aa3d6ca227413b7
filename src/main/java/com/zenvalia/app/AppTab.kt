/*
 * Defines four navigation tabs, each pairing a display label with a single-character glyph.
 */
package com.zenvalia.app

enum class AppTab(val label: String, val glyph: String) {
    MEMORIAL("Memorial", "✦"),
    MEMORIES("Memories", "◫"),
    FAMILY("Family", "⌘"),
    CARE("Care", "⌂");
}
