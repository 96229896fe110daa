/*
 * Pager adapter in which each page position is a day index and each page is an EntryListFragment
 * for that day. The page count is kept about two months beyond the latest position the pager has
 * asked for, and it grows as pages are created or titled, so scrolling forward never reaches a
 * fixed end. Each instantiated fragment registers its data-set observer with this adapter and
 * unregisters it when destroyed.
 */
package com.rarepebble.dietdiary;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rarepebble.pager.SparseFragmentStatePagerAdapter;

public class DayPagerAdapter extends SparseFragmentStatePagerAdapter {
    private final Context context;
    /**
     * Integer.MAX_VALUE marks that adjustCount has not yet set a real count.
     */
    private int reportedCount;

    public DayPagerAdapter(FragmentManager fm, Context context, int dayIndex) {
        super(fm);
        reportedCount = Integer.MAX_VALUE;

        this.context = context;
		adjustCount(dayIndex);
    }

    private EntryListFragment getFragment(int dayIndex) {
        return (EntryListFragment) getItemIfCreated(dayIndex);
    }

    /**
     * Tell the fragment to reload data from the database and refresh the UI, if it exists.
     *
     * @return true if the fragment exists
     */
    public boolean refreshPageData(int dayIndex) {
        final EntryListFragment fr = getFragment(dayIndex);
        if(fr != null)
            fr.refreshData();
        return fr != null;
    }

    public void notifyDataSetChangedDeep() {
        notifyDataSetChanged();
        // The pager-level change goes first, then each created fragment's own list adapter is
        // notified.
        for (Fragment fr : createdFragments())
            ((EntryListFragment) fr).notifyAdapter();
    }

    @Override
    public int getCount() { return reportedCount; }

    @Override
    protected Fragment createItem(int dayIndex) {
        adjustCount(dayIndex);
        return EntryListFragment.newInstance(dayIndex);
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        EntryListFragment entryListFragment = (EntryListFragment) super.instantiateItem(container, position);
        try {
            // Lets notifyDataSetChanged on this adapter reach the fragment; registering an
            // observer that is already registered throws IllegalStateException.
            registerDataSetObserver(entryListFragment.dataSetObserver);
        } catch(IllegalStateException e) { /* ignore if already registered */ }
        return entryListFragment;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        final EntryListFragment fr = getFragment(position);
        // Unregistered before super destroys the page.
        unregisterDataSetObserver(fr.dataSetObserver);
        super.destroyItem(container, position, object);
    }

    @Override public CharSequence getPageTitle(int position) {
        adjustCount(position);
        return Dates.textForDayIndex(context, position);
    }

    private void adjustCount(int position) {
        // Example: starting at day 20000 the count becomes 20062; asking for day 20032 gives
        // 20063, which is more than 20062, so the count grows to 20094.
        if(reportedCount == Integer.MAX_VALUE || position + 31 > reportedCount) {
            // move the goalposts back a bit further so aren't always close to the end
            reportedCount = position + 62;
            notifyDataSetChanged();
        }
    }

    public void beginAddEntry(int dayIndex) {
        getFragment(dayIndex).startEditNewItem();
    }
}
