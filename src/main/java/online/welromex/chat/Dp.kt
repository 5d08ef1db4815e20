/*
 * Scales dp by the screen density and truncates: 16 at density 2.75 gives 44.
 */
package online.welromex.chat

import android.content.Context

/** Density-independent pixels to pixels. */
fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()
/**
 * Renamed on the JVM because it would otherwise compile to the same static signature as dp above.
 */
@JvmName("dpOf") fun Context.dp(v: Int) = dp(this, v)
