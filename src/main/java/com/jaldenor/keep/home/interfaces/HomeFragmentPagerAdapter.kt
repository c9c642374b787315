/*
 * Supplies the home screen's three pages to a ViewPager: the friend list, the timeline and the
 * group channel list. Each page is built fresh through its newInstance factory whenever the pager
 * asks for a position.
 */
package com.jaldenor.keep.home.interfaces

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class HomeFragmentPagerAdapter(fragmentManager : FragmentManager)
    : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

    override fun getItem(position: Int): Fragment {
        return when(position){
            // Positions 0 to 2 match getCount; any other position also yields a group channel
            // list.
            0 -> FriendListFragment.newInstance()
            1 -> TimelineFragment.newInstance()
            2 -> GroupChannelListFragment.newInstance()
            else -> GroupChannelListFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        return 3
    }
}
