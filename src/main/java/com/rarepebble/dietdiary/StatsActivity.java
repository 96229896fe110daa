/*
 * Shows statistics for each nutrient as a list. The activity hosts StatsFragment, which takes the
 * diary from the application object. The fragment loads each field's history through a loader,
 * turns the histories into Stats, and binds them to rows that show streaks on target and four
 * averages with bars. A share menu item opens the stats sharing screen. Leaving the activity for
 * good marks a good moment for a feedback prompt.
 */
package com.rarepebble.dietdiary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.rarepebble.dietdiary.loaders.FieldHistoryLoader;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.FieldHistory;
import com.rarepebble.dietdiary.model.FieldTotal;
import com.rarepebble.dietdiary.model.Stats;
import com.rarepebble.dietdiary.share.ShareActivity;

import java.util.List;

public class StatsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding again would stack a second copy.
        if (savedInstanceState == null) {
            setContentFragment(new StatsFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_stats, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            ShareActivity.startForStats(StatsActivity.this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing is true only when the activity is really leaving, not when it pauses for a
        // configuration change or for another activity on top.
        if (isFinishing()) {
            FeedbackActivity.setIsGoodTimeToPrompt();
        }
    }

    public static class StatsFragment extends ListFragment {
        private Diary diary;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // diary must be set before initLoader, because onCreateLoader reads it.
            diary = ((App)getActivity().getApplication()).getDiary();

            // On recreation, initLoader with the same id reconnects to the existing loader and
            // reuses its data instead of loading again.
            LoaderManager.getInstance(this).initLoader(0, null, fieldHistoryLoader);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_stats, container, false);
        }

        private LoaderManager.LoaderCallbacks<List<FieldHistory>> fieldHistoryLoader = new LoaderManager.LoaderCallbacks<List<FieldHistory>>() {
            @Override
            public Loader<List<FieldHistory>> onCreateLoader(int i, Bundle bundle) {
                int today = Dates.todayIndex();
                // The range runs from day index 0 through yesterday, so today is left out of every
                // average and streak.
                return new FieldHistoryLoader(getActivity(), diary, 0, today - 1);
            }

            @Override
            public void onLoadFinished(Loader<List<FieldHistory>> loader, List<FieldHistory> fieldHistories) {
                List<Stats> statsList = Stats.fromHistories(fieldHistories);
                // The loading overlay from the fragment layout stays visible until the first load
                // is delivered.
                getView().findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
                getListView().setAdapter(new StatsAdapter(statsList));
            }

            @Override
            public void onLoaderReset(Loader<List<FieldHistory>> loader) {
            }
        };

        private class StatsAdapter extends ArrayAdapter<Stats> {
            public StatsAdapter(List<Stats> statsList) {
                // The resource and text-view ids are 0 because getView inflates and fills every
                // row itself.
                super(getActivity(), 0, 0, statsList);
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // A recycled row is reused when the list passes one in, and a new row is inflated
                // only otherwise.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    view = inflater.inflate(R.layout.stats_item, viewGroup, false);
                }
                Stats stats = getItem(position);

                ((TextView)view.findViewById(R.id.nutrientName)).setText(stats.field.name);
                // Fields without a target hide the on-target block, and its counts are filled only
                // when it is shown.
                view.findViewById(R.id.onTargetStats).setVisibility(stats.field.hasTarget() ? View.VISIBLE : View.GONE);
                if (stats.field.hasTarget()) {
                    ((TextView)view.findViewById(R.id.currentDaysOnTarget)).setText(
                            String.format(" %d", stats.currentDaysOnTarget));
                    ((TextView)view.findViewById(R.id.bestDaysOnTarget)).setText(
                            String.format(" %d", stats.bestDaysOnTarget));
                }

                setAverageBar(view.findViewById(R.id.barRow7), stats.field, R.string.last_7_days, stats.sevenDayAverage);
                setAverageBar(view.findViewById(R.id.barRow30), stats.field, R.string.last_30_days, stats.thirtyDayAverage);
                setAverageBar(view.findViewById(R.id.barRow365), stats.field, R.string.last_365_days, stats.yearAverage);
                setAverageBar(view.findViewById(R.id.barRowAll), stats.field, R.string.all_time, stats.allTimeAverage);

                return view;
            }
        }

        /**
         * A NaN average means the period has no data, so the row shows the n/a text and hides the
         * bar. INVISIBLE keeps the row's height the same. The bar appears only when the field has
         * a target and an average exists. isAverage is passed as true, so TotalView never splits
         * an average into discrete units.
         */
        private static void setAverageBar(View row, Field field, int name, double average) {
            ((TextView)row.findViewById(R.id.averageType)).setText(name);
            boolean hasAverage = !Double.isNaN(average);
            if (hasAverage)
                ((TextView)row.findViewById(R.id.fieldValue)).setText(field.valueStringForAverage(average));
            else
                ((TextView)row.findViewById(R.id.fieldValue)).setText(R.string.n_a);
            View totalBar = row.findViewById(R.id.totalBar);
            if (field.hasTarget() && hasAverage) {
                totalBar.setVisibility(View.VISIBLE);
                ((TotalView)totalBar).setTotal(new FieldTotal(field.displayingTotal(), average), true);
            } else {
                totalBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
