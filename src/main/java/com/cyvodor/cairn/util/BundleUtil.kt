/*
 * Converts a Bundle to a Base64 string and back by way of a Parcel, so a bundle can be kept as
 * text. toString marshals the bundle into parcel bytes and encodes them. fromString decodes the
 * bytes and rebuilds the bundle, returning null for null input or for any Throwable raised on the
 * way.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE

import org.apache.commons.codec.binary.Base64

class BundleUtil {
    companion object {
        fun fromString(string: String?, context: Context): Bundle? {
            if (string != null) {
                try {
                    val decodedParcel = Base64.decodeBase64(string)
                    // The context's class loader lets the bundle resolve the app's own parcelable
                    // classes when they are read back.
                    val bundle = Bundle(context.classLoader)
                    bundle.readFromParcel(ParcelableUtil.unmarshall(decodedParcel))
                    return bundle
                } catch (e: Throwable) {
                    println("Ignore error: $e")
                    e.printStackTrace()
                }
            }
            return null
        }

        fun toString(bundle: Bundle): String? {
            try {
                val parcel = Parcel.obtain()
                bundle.writeToParcel(parcel, PARCELABLE_WRITE_RETURN_VALUE)
                val bytes = parcel.marshall()
                // The parcel can be recycled here because marshall has already copied its contents
                // into the byte array.
                parcel.recycle()
                return Base64.encodeBase64String(bytes)
            } catch (e: Error) {
                println("Ignore error: $e")
                e.printStackTrace()
            }
            return null
        }
    }
}
