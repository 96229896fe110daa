/* Stand-in for the maker's pager library (not served by any registry), written from this app's
 * calls: a fragment pager adapter for huge, sparsely used position ranges. It keeps only the pages
 * created, by position, and the saved state of pages that were destroyed. */
package com.rarepebble.pager;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SparseFragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fm;
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private final SparseArray<Fragment.SavedState> savedStates = new SparseArray<>();
    private FragmentTransaction transaction;
    private Fragment primary;

    public SparseFragmentStatePagerAdapter(FragmentManager fm) {
        this.fm = fm;
    }

    protected abstract Fragment createItem(int position);

    public Fragment getItemIfCreated(int position) {
        return fragments.get(position);
    }

    public List<Fragment> createdFragments() {
        List<Fragment> list = new ArrayList<>();
        for (int i = 0; i < fragments.size(); i++) {
            list.add(fragments.valueAt(i));
        }
        return list;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = fragments.get(position);
        if (f != null) {
            return f;
        }
        f = createItem(position);
        f.setInitialSavedState(savedStates.get(position));
        f.setMenuVisibility(false);
        fragments.put(position, f);
        transaction().add(container.getId(), f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f.isAdded()) {
            savedStates.put(position, fm.saveFragmentInstanceState(f));
        }
        fragments.remove(position);
        if (f == primary) {
            primary = null;
        }
        transaction().remove(f);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
            }
            f.setMenuVisibility(true);
            primary = f;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        for (int i = 0; i < savedStates.size(); i++) {
            state.putParcelable("s" + savedStates.keyAt(i), savedStates.valueAt(i));
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.valueAt(i);
            if (f.isAdded()) {
                fm.putFragment(state, "f" + fragments.keyAt(i), f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader loader) {
        if (parcelable == null) {
            return;
        }
        Bundle state = (Bundle) parcelable;
        state.setClassLoader(loader);
        savedStates.clear();
        fragments.clear();
        for (String key : state.keySet()) {
            int position = Integer.parseInt(key.substring(1));
            if (key.startsWith("s")) {
                savedStates.put(position, state.getParcelable(key));
            } else {
                Fragment f = fm.getFragment(state, key);
                if (f != null) {
                    f.setMenuVisibility(false);
                    fragments.put(position, f);
                }
            }
        }
    }

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fm.beginTransaction();
        }
        return transaction;
    }
}
