/*
 * A pager page that shows an image with a heading and subheading, each given as a resource ID.
 * newInstance stores the three IDs in the fragment's arguments bundle, which is kept across
 * recreation, and onCreateView reads them back to fill the inflated page layout.
 */
package com.cyvodor.cairn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

class photoPagerFragment : Fragment() {

    companion object {
        /**
         * image is a drawable resource ID; heading and subheading are string resource IDs.
         */
        fun newInstance(image: Int,heading: Int,subheading: Int): photoPagerFragment{

            val fragment  = photoPagerFragment()
            // The capacity hint of 3 matches the three keys put below.
            val bundle = Bundle(3)
            bundle.putInt("image", image)
            bundle.putInt("heading", heading)
            bundle.putInt("subheading", subheading)

            fragment.arguments = bundle
            return fragment

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout resource that'll be returned
        val rootView = inflater.inflate(R.layout.subscribe_view_pager_item, container, false)

        // With no arguments the views keep their layout defaults; any missing key reads as 0.
        arguments?.let {
            val cardImage = it.getInt("image")
            val cardHeading = it.getInt("heading")
            val cardSubHeading = it.getInt("subheading")

            val image = rootView?.findViewById<ImageView>(R.id.image)
            val textHeading = rootView?.findViewById<TextView>(R.id.heading) // TextView for heading
            val textSubheading = rootView?.findViewById<TextView>(R.id.subheading) // TextView for subheading

            image?.setImageResource(cardImage)
            textHeading?.setText(cardHeading)
            textSubheading?.setText(cardSubHeading)

        }
        return rootView
    }

}
