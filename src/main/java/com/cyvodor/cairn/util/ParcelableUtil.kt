/*
 * Parcel.obtain takes the parcel from the platform pool, so the caller should call recycle on the
 * result after reading it.
 */
package com.cyvodor.cairn.util

import android.os.Parcel

/**
 * Turns bytes from Parcel.marshall() back into a Parcel.
 */
object ParcelableUtil {
    /**
     * The returned parcel is positioned at its start, ready to read; the caller owns it.
     */
    fun unmarshall(bytes: ByteArray): Parcel {
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        parcel.setDataPosition(0)
        return parcel
    }
}
