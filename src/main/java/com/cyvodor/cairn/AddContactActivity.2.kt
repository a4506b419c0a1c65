package com.cyvodor.cairn

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Helper function that loads an image from a given URI into an ImageView of
 * a given parent View, cropped to a circle.
 *
 * The profile placeholder is shown first and stays when there is no URI.
 */
fun glideImageTo(parentView: View, target: ImageView, uri: String?) {
    // Setting the placeholder first clears any image left over from a recycled view, so a null URI
    // never shows another contact's photo.
    target.setImageResource(R.drawable.profile_placeholder)
    if (uri != null) {
        Glide.with(parentView).load(uri).apply(RequestOptions.circleCropTransform()).into(target)
    }
}
