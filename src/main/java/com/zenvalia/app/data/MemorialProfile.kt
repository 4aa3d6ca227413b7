/*
 * Holds the fixed display details of one memorial, all strings with built-in defaults.
 */
package com.zenvalia.app.data

data class MemorialProfile(
    val name: String = "Elena Cruz",
    val years: String = "1938–2024",
    val descriptor: String = "Mother · Teacher · Bulacan",
    val quote: String = "A kinder world because of her.",
)
