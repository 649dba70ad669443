package dev.obrerex.hailboard

import android.graphics.Color

/**
 * Hail reports are fetched with one request per state, in this order.
 */
val STATES = listOf("TX", "NM", "OK", "KS", "CO")
val BG = Color.parseColor("#0d1117")
val PANEL = Color.parseColor("#161b22") // near-black
val INK = Color.parseColor("#e8edf2")
val DIM = Color.parseColor("#8a97a5")
val ACCENT = Color.parseColor("#f2a33d") // orange accent
val BTN = Color.parseColor("#20303F")
