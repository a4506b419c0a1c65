/*
 * Holds page fragments in the order they are added and serves them to a ViewPager, with only the
 * visible page resumed.
 */
package com.cyvodor.cairn

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

class SubscriptionPagerAdapter(manager: FragmentManager) :
    FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val mFragmentList: MutableList<Fragment> = ArrayList()

    override fun getItem(position: Int): Fragment {
        return mFragmentList.get(position)
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * After a restore the FragmentManager may return an existing fragment instead of the one that
     * was added, so the list entry is replaced with whatever super returns, keeping getItem and
     * getBackgroundImage on the live instance.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        mFragmentList[position] = fragment
        return fragment
    }

    fun addFragment(fragment: Fragment) {
        mFragmentList.add(fragment)
    }

    /**
     * Throws unless the page fragment at this position has its view created with its image set.
     */
    fun getBackgroundImage(position: Int): Drawable {
        return getItem(position).requireView().findViewById<ImageView>(R.id.image).drawable
    }
}
