/*
 * Lists the four memorial setting choices, each with a display label and short subtitle.
 */
package com.zenvalia.app.data

/**
 * The constant name is what gets stored and sent.
 */
enum class MemorialSpace(val label: String, val subtitle: String) {
    LAWN("Lawn grave", "Grass, stone and open sky"),
    GARDEN("Garden memorial", "A planted private remembrance garden"),
    COLUMBARIUM("Columbarium", "Stone niche with flowers and candles"),
    MAUSOLEUM("Mausoleum", "Sheltered stone memorial interior"),
}
