/*
 * Pager adapter whose page count is fixed at construction. Its pages come from
 * GalleryTabs.createFragment, which returns a fragment only for positions 0 to 3.
 */
package com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valvidor.videotomp3converter.videotomp3.videotomp3MyVideoGallery.GalleryTabs;

public final class GalleryPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * A count above four would make the pager request positions that createFragment maps to null.
     */
    int count;

    // POSITION_NONE: pages are always recreated on notifyDataSetChanged
    @Override
    public final int getItemPosition(Object object) {
        return -2;
    }

    public GalleryPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public final Fragment getItem(int position) {
        return GalleryTabs.createFragment(position);
    }

    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Titles count from one: position 0 gives "OBJECT 1" and position 2 gives "OBJECT 3".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("OBJECT ");
        stringBuilder.append(position + 1);
        return stringBuilder.toString();
    }
}
