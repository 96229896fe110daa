/*
 * Supplies one GraphView page per field history, each built with the same scroll state and tap
 * listener, so every page shares one scroll position and one way of handling taps. Pages are
 * created when the pager asks for them, added to the container, and removed again when destroyed.
 */
package com.rarepebble.dietdiary.graph;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.rarepebble.dietdiary.model.FieldHistory;

import java.util.List;

public class GraphPagerAdapter extends PagerAdapter {
    private List<FieldHistory> data;
    private final ScrollState scrollState;
    private final DateTapListener dateTapListener;

    public GraphPagerAdapter(List<FieldHistory> data, ScrollState scrollState, DateTapListener dateTapListener) {
        this.data = data;
        this.scrollState = scrollState;
        this.dateTapListener = dateTapListener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GraphView graphView = new GraphView(container.getContext(), data.get(position),
                scrollState, dateTapListener);
        container.addView(graphView);
        return graphView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check matches a
        // key to its view.
        return view == object;
    }
}
