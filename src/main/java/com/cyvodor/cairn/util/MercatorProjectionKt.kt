/*
 * Adds componentwise PointF arithmetic used by MercatorProjection. Each operator returns a new
 * PointF and leaves its operands unchanged, and the scalar plus and minus are private to this
 * file.
 */
@file:JvmName("MercatorProjectionKt")

package com.cyvodor.cairn.util

import android.graphics.PointF

internal operator fun PointF.times(f: Float): PointF = PointF(x * f, y * f)
internal operator fun PointF.div(f: Float): PointF = PointF(x / f, y / f)
private operator fun PointF.plus(f: Float): PointF = PointF(x + f, y + f)
internal operator fun PointF.plus(p: PointF): PointF = PointF(x + p.x, y + p.y)
private operator fun PointF.minus(f: Float): PointF = PointF(x - f, y - f)
internal operator fun PointF.minus(p: PointF): PointF = PointF(x - p.x, y - p.y)
internal fun abs(p: PointF): PointF {
    return PointF(Math.abs(p.x),Math.abs(p.y))
}
