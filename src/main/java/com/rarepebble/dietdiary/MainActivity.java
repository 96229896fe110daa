/*
 * Runs the main diary screen: a ViewPager whose positions are day indices, a floating add-entry
 * button, a navigation drawer and a snackbar for prompts. onCreate wires the pager, button and
 * drawer and asks for the purchase status, whose callback later refreshes the options menu and
 * drawer. onResume redraws the pages, chooses which day to show and may show a prompt, while
 * onPause records the day and the viewed page. Copied item ids survive instance-state save and
 * restore and are pasted into the current day from the options menu. The drawer's entries are
 * inner classes that either move the pager or start another activity.
 */
package com.rarepebble.dietdiary;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;
import com.rarepebble.dietdiary.graph.GraphActivity;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.purchase.PurchaseActivity;
import com.rarepebble.dietdiary.purchase.PurchaseStatus;
import com.rarepebble.dietdiary.settings.Settings;
import com.rarepebble.dietdiary.settings.SettingsActivity;

import java.util.List;

public class MainActivity extends BaseActivity {

    private static final String COPIED_ITEM_IDS_STATE = "copiedItemIdsState";
    private static final String DAY_LAST_USED_STATE = "dayLastUsed";
    /**
     * This shared empty list means nothing is copied; the paste menu item is shown only when
     * copiedItemIds is not empty.
     */
    private static final List<Long> noIds = ImmutableList.of();

    private List<Long> copiedItemIds = noIds; // NB: Are actually Item ids.

    private DayPagerAdapter adapter;
    private ViewPager viewPager;
    private boolean invertTotals;
    private boolean showAllNutrients = false;

    private Diary diary;
    private ActionBarDrawerToggle drawerToggle;
    private NavDrawerAdapter drawerAdapter;

    private boolean ignoreStaleLoaderResult = true;
    /**
     * Holds today's index as of the last pause; maybeScrollToDate compares it with today so that
     * automatic switching only jumps once the date has changed, and its starting value of 0 makes
     * the first resume jump.
     */
    private int dayLastUsed = 0;
    /**
     * Kept in a field so updateNavDrawerMenu can toggle its visibility; it must stay declared
     * above menuItems, because field initialisers run in textual order and a later declaration
     * would put null into that list.
     */
    private NavDrawerPurchaseActivityItem navDrawerPurchaseItem = new NavDrawerPurchaseActivityItem(R.string.menu_purchase);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_main);

        Settings.setConditionalDefaults(this);
        diary = ((App) getApplication()).getDiary();

        // Page positions are day indices, so starting at today's index lets the user page both
        // backwards and forwards in time.
        adapter = new DayPagerAdapter(getSupportFragmentManager(), this, Dates.todayIndex());

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(Dates.todayIndex(), false);

        configureAddEntryButton();
        configureNavigationDrawer();
        monitorTotalsPanelHeight();

        // The listener may be called after onCreate has returned, which is why it invalidates the
        // menu and the drawer instead of relying on their first build.
        PurchaseStatus.refresh(this, new PurchaseStatus.Listener() {
            @Override
            public void onPurchaseStatusKnown(boolean isPremiumInstalled) {
                // Menu visibility depends on the purchase status.
                MainActivity.this.invalidateOptionsMenu();
                MainActivity.this.updateNavDrawerMenu();
            }
        });
    }

    private void configureAddEntryButton() {
        final FloatingActionButtonView addEntryButton = findViewById(R.id.floatingActionButton);
        addEntryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add request goes to the adapter with the pager's current position, which is
                // the index of the day on screen.
                adapter.beginAddEntry(viewPager.getCurrentItem());
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any state but idle means dragging or settling. The button hides while pages move
                // and reappears once the pager is idle.
                if ( state != ViewPager.SCROLL_STATE_IDLE ) {
                    addEntryButton.hideFloatingActionButton();
                } else {
                    addEntryButton.showFloatingActionButton();
                }
            }
        });
    }

    private void monitorTotalsPanelHeight(){

        // The FAB shouldn't overlap the totals panel. We monitor the totals panel scroller
        // view height and reposition the FAB if it changes.
        final ViewTreeObserver vto = viewPager.getViewTreeObserver();
        // A global layout listener fires on every layout pass of the tree, so adjustFabPos must be
        // cheap and must not keep triggering layouts.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustFabPos();
            }
        });
    }

    private void adjustFabPos(){
        // The current page is looked up by a tag equal to its position index; if the page or its
        // totals scroller is not yet in the tree, nothing changes.
        ViewGroup pageView = viewPager.findViewWithTag(viewPager.getCurrentItem());
        if ( pageView == null ) return;
        ViewGroup scroller = pageView.findViewById(R.id.totalsPanelScroller);
        if ( scroller == null ) return;
        int height = 0;
        if ( scroller.getVisibility() != View.GONE ) height = scroller.getMeasuredHeight();
        // Repositioning waits until the measured height equals the laid-out height and is
        // positive, so it runs only once layout has settled; a gone scroller counts as height 0
        // and is skipped.
        boolean needReposition = height == scroller.getHeight() && height > 0;
        if ( !needReposition ) return;

        FloatingActionButtonView fab = findViewById(R.id.floatingActionButton);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)fab.getLayoutParams();
        // The top margin serves as the base margin for every side, and the bottom adds the panel
        // height; for example a top margin of 16 and a 120px panel give a bottom margin of 136.
        int originalMargin = marginParams.topMargin;
        // Every settled layout that needs repositioning also shows the button if it is hidden.
        if ( fab.isHidden() ) fab.showFloatingActionButton();
        // Layout is requested only when the bottom margin actually differs, which stops this
        // listener from setting off endless layout passes.
        if ( marginParams.bottomMargin != (originalMargin + height) ) {
            marginParams.setMargins(originalMargin, originalMargin, originalMargin, originalMargin + height);
            fab.requestLayout();
        }
    }

    /**
     * The new-features prompt takes precedence, so the feedback prompt appears and is recorded as
     * shown only on a resume where there is no new-features notice.
     */
    private void showCallToAction() {
        if (Settings.shouldNotifyNewFeatures(this)) {
            showSnackbar(R.string.new_features, ChangelogActivity.class, 0);
        } else if (FeedbackActivity.shouldPrompt(this, diary)) {
            showSnackbar(R.string.feedback_cta, FeedbackActivity.class, R.string.feedback_declined_message);
            FeedbackActivity.recordHavePrompted(this);
        }
    }

    /**
     * Shows one message at a time: a bar that is already visible is left alone. Tapping the text
     * hides the bar and starts activityClass when it is not null. The close button hides the bar
     * at once when farewellStringId is 0; otherwise it shows that farewell text, hides itself, and
     * hides the bar after 2000ms.
     */
    private void showSnackbar(int messageStringId, final Class<?> activityClass, final int farewellStringId) {
        final View bar = findViewById(R.id.snackBar);
        if (bar.getVisibility() == View.VISIBLE) return;
        bar.setVisibility(View.VISIBLE);
        final TextView text = bar.findViewById(R.id.snackBarMessageText);
        text.setText(messageStringId);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bar.setVisibility(View.GONE);
                if (activityClass != null) {
                    startActivity(new Intent(MainActivity.this, activityClass));
                }
            }
        });
        final View close = bar.findViewById(R.id.snackBarCloseButton);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (farewellStringId == 0) {
                    bar.setVisibility(View.GONE);
                } else {
                    text.setText(farewellStringId);
                    close.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bar.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
            }
        });
    }

    private void configureNavigationDrawer() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
        drawerAdapter = new NavDrawerAdapter(this, menuItems);
        ListView list = findViewById(R.id.left_drawer);
        list.setAdapter(drawerAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before navigating, so it is not left open when the user
                // returns from a started activity.
                drawer.closeDrawers();
                NavDrawerAdapter.Item item = drawerAdapter.getItem(position);
                item.doNavigation();
            }
        });
        // Invalidating the options menu on open and close lets the menu be rebuilt for the
        // drawer's new state.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        drawer.addDrawerListener(drawerToggle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (!drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.openDrawer(Gravity.LEFT);
            } else if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        updateNavDrawerMenu();
        adapter.notifyDataSetChangedDeep();
        Settings.refreshTheme(MainActivity.this);
        // The day is chosen after the pages have been notified, and the call-to-action check comes
        // last.
        maybeScrollToDate();
        showCallToAction();
    }

    /**
     * With automatic switching on, the pager jumps to today only if today differs from the day
     * recorded at the last pause; for example, paused on day 500 and resumed on day 501, it jumps
     * to 501. Otherwise the stored current day index is restored unconditionally.
     */
    private void maybeScrollToDate() {
        if (Settings.shouldAutomaticallySwitchToToday(this)) {
            int today = Dates.todayIndex();
            if (today != dayLastUsed) {
                viewPager.setCurrentItem(today, false);
                refreshPageData(today);
            }
        } else {
            int day = Settings.getCurrentDayIndex(this);
            viewPager.setCurrentItem(day, false);
            refreshPageData(day);
        }
    }

    private void refreshPageData(int page) {
        refreshPageData(page, 0);
    }

    /**
     * The adapter reports false when it could not refresh the page, so the call is retried with
     * delays that grow as (delay + 50) * 2. Starting from 0, attempts run at about 0, 0, 100, 400
     * and 1100ms; the fifth gets 1500, which is over 1000, so it logs and gives up after five
     * tries.
     */
    private void refreshPageData(final int page, final int delayMsec) {
        if (!adapter.refreshPageData(page)) {
            // The page fragment may not exist yet: retry with an increasing delay.
            if (delayMsec > 1000) {
                Log.w("MainActivity", "Page fragment was null: Gave up.");
            } else {
                Log.i("MainActivity", "Page fragment was null: retrying.");
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshPageData(page, (delayMsec + 50) * 2);
                    }
                }, delayMsec);
            }
        }
    }

    @Override
    protected void onPause() {
        ignoreStaleLoaderResult = true;
        // Stored so that maybeScrollToDate can tell on the next resume whether the date has rolled
        // over.
        dayLastUsed = Dates.todayIndex();
        Settings.setLastViewedDayIndex(this, viewPager.getCurrentItem());
        // Widgets are updated here so they reflect edits made in this activity.
        WidgetProvider.updateAll(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            int day = GraphActivity.getTappedDay(intent);
            // A negative tapped day means no day was picked; otherwise the pager scrolls to it
            // with animation and the choice is saved as the last viewed day.
            if (day >= 0) {
                viewPager.setCurrentItem(day, true);
                Settings.setLastViewedDayIndex(this, day);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        long[] copiedIds = inState.getLongArray(COPIED_ITEM_IDS_STATE);
        copiedItemIds = Longs.asList(copiedIds);
        dayLastUsed = inState.getInt(DAY_LAST_USED_STATE, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids are stored as a primitive long array because a Bundle cannot hold a List of Long
        // directly.
        long[] copiedIds = Longs.toArray(copiedItemIds);
        outState.putLongArray(COPIED_ITEM_IDS_STATE, copiedIds);
        outState.putInt(DAY_LAST_USED_STATE, dayLastUsed);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem paste = menu.findItem(R.id.menu_paste);
        if (paste != null) {
            paste.setVisible(!copiedItemIds.isEmpty());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first refusal, so the home button opens or closes the drawer
        // before any menu id is checked.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        if (id == R.id.menu_paste) {
            if (!copiedItemIds.isEmpty()) {
                int day = viewPager.getCurrentItem();
                // NB: These are actually Item ids.
                diary.addItemsToDay(day, Dates.timeOfDayMinsNow(), copiedItemIds);
                refreshPageData(day);
                copiedItemIds = noIds;
                invalidateOptionsMenu();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setCopiedEntryIds(Iterable<Long> entryIds) {
        // Entry ids are converted to item ids through the diary, so copiedItemIds always holds
        // item ids whatever the caller passed.
        copiedItemIds = diary.getItemIdsForEntries(entryIds);
        invalidateOptionsMenu();
    }

    public void toggleInvertTotals() {
        invertTotals = !invertTotals;
        // Notifying the adapter makes the pages redraw and read the new value through
        // getInvertTotals; toggleShowAllNutrients works the same way with getShowAllNutrients.
        adapter.notifyDataSetChanged();
    }

    public boolean getInvertTotals() {
        return invertTotals;
    }

    public void toggleShowAllNutrients() {
        showAllNutrients = !showAllNutrients;
        adapter.notifyDataSetChanged();
    }

    public boolean getShowAllNutrients() {
        return showAllNutrients;
    }

    private final List<NavDrawerAdapter.Item> menuItems = ImmutableList.of(
            new NavDrawerDateItem(R.string.today, R.drawable.ic_today_grey600_24dp, 0, 0),
            new NavDrawerDateItem(R.string.back_a_week, R.drawable.ic_skip_previous_grey600_24dp, 0, -7),
            new NavDrawerDateItem(R.string.forward_a_week, R.drawable.ic_skip_next_grey600_24dp, 0, 7),
            new NavDrawerAdapter.SeparatorItem(),
            new NavDrawerActivityItem(R.string.title_activity_stats, R.drawable.ic_statistics_grey, StatsActivity.class),
            new NavDrawerActivityForResultItem(R.string.title_activity_graphs, R.drawable.ic_equalizer_grey600_24dp, GraphActivity.class),
            new NavDrawerAdapter.SeparatorItem(),
            navDrawerPurchaseItem,
            new NavDrawerActivityItem(R.string.menu_manage, R.drawable.ic_share_grey600_24dp, ManageDataActivity.class),
            new NavDrawerActivityItem(R.string.menu_about, R.drawable.ic_info_grey600_24dp, AboutActivity.class),
            new NavDrawerActivityItem(R.string.menu_settings, R.drawable.ic_settings_grey600_24dp, SettingsActivity.class));

    protected void updateNavDrawerMenu(){
        // The purchase entry is hidden for premium users; the adapter refresh is skipped when the
        // drawer adapter does not exist yet.
        navDrawerPurchaseItem.setVisible(!PurchaseStatus.isPremium());
        if( drawerAdapter != null )
        drawerAdapter.notifyDataSetChanged();
    }


    class NavDrawerDateItem extends NavDrawerAdapter.Item {
        final int dayOffset;
        final int monthOffset;

        NavDrawerDateItem(int captionId, int iconId, int monthOffset, int dayOffset) {
            super(captionId, iconId);
            this.dayOffset = dayOffset;
            this.monthOffset = monthOffset;
        }

        @Override
        void doNavigation() {
            int active = viewPager.getCurrentItem();
            active = getDayIndexForPosition(active);
            // The one-argument setCurrentItem scrolls smoothly, unlike the calls elsewhere that
            // pass false to jump.
            MainActivity.this.viewPager.setCurrentItem(active);
        }

        /**
         * A month offset takes precedence over a day offset, and both being zero means jump to
         * today; for example, position 500 with a day offset of -7 gives 493.
         */
        private int getDayIndexForPosition(int position) {
            int newPosition = 0;
            if (monthOffset != 0) {
                newPosition = Dates.dayIndexForMonthOffset(position, monthOffset);
            } else if (dayOffset != 0) {
                newPosition = position + dayOffset;
            } else {
                newPosition = Dates.todayIndex();
            }
            return newPosition;
        }
    }

    class NavDrawerActivityItem extends NavDrawerAdapter.Item {
        protected Class<?> activityClass;

        NavDrawerActivityItem(int titleId, int iconId, Class<?> activityClass) {
            super(titleId, iconId);
            this.activityClass = activityClass;
        }

        @Override
        void doNavigation() {
            startActivity(new Intent(MainActivity.this, activityClass));
        }
    }

    class NavDrawerActivityForResultItem extends NavDrawerActivityItem {
        NavDrawerActivityForResultItem(int titleId, int iconId, Class<?> activityClass) {
            super(titleId, iconId, activityClass);
        }

        @Override
        void doNavigation() {
            // Started for a result so that onActivityResult can read the tapped day from the
            // returned intent.
            startActivityForResult(new Intent(MainActivity.this, activityClass), 0);
        }
    }

    class NavDrawerPurchaseActivityItem extends NavDrawerActivityItem {
        NavDrawerPurchaseActivityItem(int titleId){
            // The activity class is null because doNavigation is overridden to start the purchase
            // screen through PurchaseActivity.start.
            super(titleId, R.drawable.ic_attach_money_grey600_24dp, null);
        }

        @Override
        void doNavigation() {
            PurchaseActivity.start(MainActivity.this, 2);
        }
    }

}
