/*
 * Shows each loaded field history as a page in a vertical pager of graphs, and lets the user pick
 * a day to hand back to the calling screen. onCreate fetches the diary and starts the loader; when
 * the histories arrive they go to a GraphPagerAdapter together with the shared scrollState and
 * dateTapListener. Pages report scrolling through scrollState, which stores the position and
 * notifies its observers with the view that scrolled. A tap shows a button over the tapped day,
 * and pressing it finishes with that day index, which the caller reads back with getTappedDay.
 */
package com.rarepebble.dietdiary.graph;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.common.collect.ImmutableList;
import com.rarepebble.dietdiary.App;
import com.rarepebble.dietdiary.BaseActivity;
import com.rarepebble.dietdiary.Dates;
import com.rarepebble.dietdiary.FeedbackActivity;
import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.loaders.FieldHistoryLoader;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.FieldHistory;
import com.rarepebble.pager.VerticalViewPager;

import java.util.List;

public class GraphActivity extends BaseActivity
{
    /**
     * Bundle key under which the shared horizontal scroll position is saved across recreation.
     */
    public static final String SCROLL_POS_X = "scrollPosX";
    private static final String TAPPED_DAY_INDEX = "tappedDayIndex";
    private Diary diary;
    private int scrollPosX;
    private int maxScrollPosDaysStat;

    private ScrollState scrollState = new ScrollState()
    {
        @Override
        public int getScrollPos()
        {
            return scrollPosX;
        }

        @Override
        public void setScrollPos(int newScrollPosX, Object scrollingView, int daysOffset)
        {
            scrollPosX = newScrollPosX;
            // This keeps the largest daysOffset reported so far, so the value never decreases.
            maxScrollPosDaysStat = Math.max(daysOffset, maxScrollPosDaysStat);
            // The scrolling view is passed along so that observers receive the graph that caused
            // the change.
            setChanged();
            notifyObservers(scrollingView);
        }
    };

    private DateTapListener dateTapListener = new DateTapListener()
    {
        @Override
        public void onTap(final int dayIndex, float x)
        {
            final View button = findViewById(R.id.goToGraphDateButton);
            // Centres the button on the tap: a tap at x = 300 with a 120 px wide button puts its
            // left edge at 240.
            button.setX(x - button.getWidth() / 2);
            // The grow-in animation from zero width over 100 ms runs only when the button first
            // appears; later taps just move it.
            if (button.getVisibility() != View.VISIBLE) {
                button.setVisibility(View.VISIBLE);
                button.setScaleX(0f);
                button.animate().scaleX(1).setDuration(100).start();
            }
            // Each tap replaces the listener, so pressing the button returns the most recently
            // tapped day.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_OK, new Intent().putExtra(TAPPED_DAY_INDEX, dayIndex));
                    finish();
                }
            });
        }

        @Override
        public void onSwipe()
        {
            findViewById(R.id.goToGraphDateButton).setVisibility(View.GONE);
        }
    };

    private LoaderManager.LoaderCallbacks<List<FieldHistory>> fieldHistoryLoader =
            new LoaderManager.LoaderCallbacks<List<FieldHistory>>()
            {
                @Override
                public Loader<List<FieldHistory>> onCreateLoader(int id, Bundle args)
                {
                    getMaxScreenDimensionDip();
                    int end = Dates.todayIndex() - 1;   // Don't bother including today.
                    return new FieldHistoryLoader(GraphActivity.this, diary, 0, end);
                }

                @Override
                public void onLoadFinished(Loader<List<FieldHistory>> loader, List<FieldHistory> data)
                {
                    VerticalViewPager verticalViewPager = findViewById(R.id.pager);
                    hideOverlay();
                    // An empty result swaps the pager for a no-data message; the loading overlay
                    // is hidden in either case.
                    if (data.isEmpty()) {
                        findViewById(R.id.noDataMessage).setVisibility(View.VISIBLE);
                        verticalViewPager.setVisibility(View.GONE);
                    } else {
                        verticalViewPager.setAdapter(new GraphPagerAdapter(data, scrollState, dateTapListener));
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<FieldHistory>> loader)
                {
                    // A reset is handled as an empty result, which shows the no-data message and
                    // hides the pager.
                    onLoadFinished(loader, ImmutableList.<FieldHistory>of());
                }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setNestedContentView(R.layout.activity_graph);

        diary = ((App) getApplication()).getDiary();

        LoaderManager.getInstance(this).initLoader(0, null, fieldHistoryLoader);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(SCROLL_POS_X, scrollPosX);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to 0 when no position was saved.
        scrollPosX = savedInstanceState.getInt(SCROLL_POS_X, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only leaving the screen for good, not a pause such as a rotation, marks this as a good
        // time for a feedback prompt.
        if (isFinishing()) {
            FeedbackActivity.setIsGoodTimeToPrompt();
        }
    }

    public static int getTappedDay(Intent intent) {
        // Returns -1 when the intent carries no tapped day.
        return intent.getIntExtra(TAPPED_DAY_INDEX, -1);
    }

    // Helper methods

    private float getMaxScreenDimensionDip()
    {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dimension = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        return dimension / displayMetrics.density;
    }

    private void hideOverlay()
    {
        findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
    }

}
