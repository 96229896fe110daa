/*
 * Lets the user pick a report type, output format and date range, builds the report in the
 * background through a single loader with id 0, and sends the finished file to another app. Each
 * picker or date change stores the choice, then destroys and restarts that loader; onCreateLoader
 * reads Settings and the two date fields to choose a loader. While a report builds, a main-thread
 * handler polls the two static progress counters every 200 ms. completeExport then hides the
 * progress panel, keeps the file and shows the share button, whose click moves the file and passes
 * a content URI to a chooser.
 */
package com.rarepebble.dietdiary.share;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.common.collect.ImmutableList;
import com.rarepebble.dietdiary.App;
import com.rarepebble.dietdiary.BaseActivity;
import com.rarepebble.dietdiary.Dates;
import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.export.FinalMessage;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.purchase.PurchaseStatus;
import com.rarepebble.dietdiary.settings.Settings;
import com.rarepebble.dietdiary.util.Views;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareActivity extends BaseActivity {

    /**
     * Report type values are each menu item's order, which is its index in R.array.share_reports,
     * so they must keep matching that array and the positions in REPORT_ANALYTICS_LABELS, where
     * "db" sits at index 4.
     */
    private static final int REPORT_TYPE_DB = 4;
    private static final int REPORT_TYPE_ENTRIES = 0;
    private static final int REPORT_TYPE_TOTALS = 1;
    private static final int REPORT_TYPE_ITEMS = 2;
    private static final int REPORT_TYPE_STATISTICS = 3;

    private static final List<String> REPORT_ANALYTICS_LABELS = ImmutableList.of("entries", "totals","items", "statistics", "db");
    /**
     * Indexed by the stored share format: 0 is HTML, and any other value is treated as CSV by the
     * loader and by the MIME type choice.
     */
    private static final List<String> FORMAT_ANALYTICS_LABELS = ImmutableList.of("html", "csv");
    /**
     * Indexes of report options handed to PurchaseStatus.lockInDemo when the report menu is built.
     */
    private static final List<Integer> lockedReportIndexes = ImmutableList.of(REPORT_TYPE_TOTALS, REPORT_TYPE_ITEMS);

    /**
     * Bundle keys for the two Calendar fields saved across recreation.
     */
    public static final String FIRST_DATE = "firstDate";
    public static final String LAST_DATE = "lastDate";

    public static final int PROGRESS_POLL_PERIOD_MILLIS = 200;

    // Progress of the current report, polled by the UI.
    static AtomicInteger progress = new AtomicInteger(0);
    /**
     * Static, so shared by every instance; beginProgressUiUpdates zeroes both, and a max of zero
     * makes displayProgress show an indeterminate bar.
     */
    static AtomicInteger progressMax = new AtomicInteger(0);

    /**
     * Changed in place by the date pickers rather than replaced, so the loader callbacks and
     * onSaveInstanceState read the current choice.
     */
    private Calendar firstDate, lastDate;
    /**
     * File from the last successful load: set by completeExport, cleared by onLoaderReset and read
     * by the share button.
     */
    private File tempFile;
    /**
     * Bound to the main looper; it must exist before beginProgressUiUpdates posts the first poll.
     */
    private Handler progressHandler;
    /**
     * Reposts itself only while the progress panel is visible. Once completeExport hides the
     * panel, the next run ends the loop, and onDestroy ends it with the screen.
     */
    private Runnable pollProgress = new Runnable() {
        @Override
        public void run() {
            // Panel visibility is the loop's stop signal: the poll keeps reposting for as long as
            // the panel is shown.
            if (findViewById(R.id.progressPanel).getVisibility() == View.VISIBLE) {
                displayProgress();
                progressHandler.postDelayed(pollProgress, PROGRESS_POLL_PERIOD_MILLIS);
            }
        }
    };

    /**
     * Stores the statistics report as the chosen type before launching, so onCreate and the first
     * loader pick it up from Settings.
     */
    public static void startForStats(AppCompatActivity context) {
        Settings.setReportType(context, REPORT_TYPE_STATISTICS);
        context.startActivity(new Intent(context, ShareActivity.class));
    }

    @Override protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setNestedContentView(R.layout.activity_share);

        initFormatPicker();
        initDates(savedState);
        enableDateFields(Settings.getReportType(this));
        setUpShareButton();

        // Created before beginProgressUiUpdates, which posts to it; with the order swapped that
        // call would use a null handler.
        progressHandler = new Handler(getMainLooper());

        beginProgressUiUpdates();
        // initLoader reuses an existing loader with id 0 after a configuration change instead of
        // starting a new report; otherwise onCreateLoader builds one from the current settings.
        LoaderManager.getInstance(this).initLoader(0, null, reportLoaderCallbacks);
    }

    /**
     * Called from onResume, so the report menu and its listener are rebuilt each time the screen
     * resumes.
     */
    private void initReportPicker() {
        initPickerButton(R.id.reportButton, R.array.share_reports, Settings.getReportType(this), lockedReportIndexes, new PickerCallback() {
            @Override
            public void onPickOption(int pickerIndex) {
                // Saved before the menu listener restarts the loader, because onCreateLoader reads
                // the report type from Settings.
                Settings.setReportType(ShareActivity.this, pickerIndex);
                enableDateFields(pickerIndex);
                restrictFormatPicker(pickerIndex);
            }
        });
    }

    private void initFormatPicker() {
        initPickerButton(R.id.formatButton, R.array.share_formats, Settings.getShareFormat(this), ImmutableList.of(), new PickerCallback() {
            @Override
            public void onPickOption(int pickerIndex) {
                Settings.setShareFormat(ShareActivity.this, pickerIndex);
            }
        });

        // Applied after the generic set-up so that, with the database report chosen, the button is
        // disabled and shows the SQLite label instead of the stored format.
        restrictFormatPicker(Settings.getReportType(this));
    }

    /**
     * Builds a popup menu from a string array, with each item's order set to its array index. A
     * click passes that index to the callback, shows the item's title on the button and restarts
     * the report. initialIndex must be a valid index into the array, or labels[initialIndex]
     * throws.
     */
    private void initPickerButton(@IdRes int buttonId, @ArrayRes int optionsId, int initialIndex, List<Integer> lockedOptions, PickerCallback callback) {
        String[] labels = getResources().getStringArray(optionsId);

        final Button button = findViewById(buttonId);
        button.setText(labels[initialIndex]);

        MenuItem.OnMenuItemClickListener menuItemClick = new MenuItem.OnMenuItemClickListener() {
           @Override
           public boolean onMenuItemClick(MenuItem item) {
               // getOrder gives back the array index set at creation, unlike the item id, which is
               // offset by one.
               int pickerIndex = item.getOrder();
               callback.onPickOption(pickerIndex);
               button.setText(item.getTitle());

               // Cancel and restart the report.
               LoaderManager.getInstance(ShareActivity.this).destroyLoader(0);
               LoaderManager.getInstance(ShareActivity.this).restartLoader(0, null, reportLoaderCallbacks);

               return true;
           }
        };

        PopupMenu menu = new PopupMenu(this, button);

        for (int i = 0; i < labels.length; i++) {
            MenuItem menuItem = menu.getMenu().add(0, i + 1, i, labels[i]);
            menuItem.setOnMenuItemClickListener(menuItemClick);

            // Lock in demo mode where necessary.
            if (lockedOptions.contains(i)) {
                PurchaseStatus.lockInDemo(this, menuItem);
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
    }

    private void initDates(Bundle savedInstanceState) {
        // On first creation the range defaults to the seven days before today. With today at day
        // index 100, first is 93 and last is 99, so today itself is excluded.
        if (savedInstanceState == null) {
            int currentDayIndex = Dates.todayIndex();
            int lastDayIndex = currentDayIndex - 1;
            int firstDayIndex = currentDayIndex - 7;
            firstDate = Dates.calendarForDayIndex(firstDayIndex);
            lastDate = Dates.calendarForDayIndex(lastDayIndex);
        }
        else {
            // Restores the Calendars saved by onSaveInstanceState under the same keys.
            firstDate = (Calendar)savedInstanceState.getSerializable(FIRST_DATE);
            lastDate = (Calendar)savedInstanceState.getSerializable(LAST_DATE);
        }
    }

    /**
     * Only the entries and totals loaders take a date range, so the date panel is disabled for
     * every other report.
     */
    private void enableDateFields(int reportId) {
        // Report filter only relevant for entries and totals.
        boolean enabled = reportId == REPORT_TYPE_ENTRIES || reportId == REPORT_TYPE_TOTALS;
        Views.enableViewsDeep(findViewById(R.id.shareDatesPanel), enabled);
    }

    private void restrictFormatPicker(int reportId) {
        TextView textView = findViewById(R.id.formatButton);

        // The database backup has a fixed SQLite format, so the format button is disabled and
        // relabelled. Other reports show the stored format label again, undoing any earlier
        // relabel.
        boolean dbBackup = reportId == REPORT_TYPE_DB;
        textView.setEnabled(!dbBackup);

        if (dbBackup) {
            textView.setText(R.string.share_format_sqlite);
        }
        else {
            // Apply the stored setting value.
            String[] formats = getResources().getStringArray(R.array.share_formats);
            textView.setText(formats[Settings.getShareFormat(this)]);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(FIRST_DATE, firstDate);
        outState.putSerializable(LAST_DATE, lastDate);
    }

    @Override protected void onDestroy() {
        // Removes the pending poll so it cannot run against a destroyed activity.
        progressHandler.removeCallbacks(pollProgress);
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();

        initReportPicker();
        // Rebinds the buttons to the current Calendar objects and refreshes their text on every
        // resume.
        setUpDatePickerButton(R.id.firstDateButton, firstDate);
        setUpDatePickerButton(R.id.lastDateButton, lastDate);
    }


    /**
     * The listener copies the picked day into the given Calendar in place and restarts the report
     * only when the date changed.
     */
    private void setUpDatePickerButton(final int buttonId, final Calendar calendar) {
        setDateButtonText(buttonId, calendar);
        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The base Calendar comes from calendarForDayIndex like the stored dates; only its
                // year, month and day are replaced before the comparison.
                Calendar newDate = Dates.calendarForDayIndex(0);
                newDate.set(year, month, dayOfMonth);
                if (!newDate.equals(calendar)) {
                    // Copies the time into the shared Calendar instead of reassigning it, because
                    // the parameter is the same object as firstDate or lastDate.
                    calendar.setTimeInMillis(newDate.getTimeInMillis());
                    setDateButtonText(buttonId, calendar);

                    // Cancel and restart the report.
                    LoaderManager.getInstance(ShareActivity.this).destroyLoader(0);
                    LoaderManager.getInstance(ShareActivity.this).restartLoader(0, null, reportLoaderCallbacks);
                }
            }
        };

        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ShareActivity.this, listener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });

        // Date buttons are also handed to PurchaseStatus.lockInDemo, like the locked report
        // options.
        PurchaseStatus.lockInDemo(this, (TextView) findViewById(buttonId));
    }

    private void setDateButtonText(int buttonId, Calendar calendar) {
        // Converts to a day index so the label comes from Dates.longTextForDayIndex.
        int dayIndex = Dates.dayIndexForCalendar(calendar);
        TextView button = findViewById(buttonId);
        button.setText(Dates.longTextForDayIndex(this, dayIndex));
    }

    /**
     * The button is only shown after a successful load, so tempFile refers to that load's file
     * when it is clicked.
     */
    private void setUpShareButton() {
        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Move the temporary report file to its final location before sharing it.
                try {
                    File finalLocation = ReportLoaderBase.tempFileToFinalFile(tempFile);
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws and the error dialog is shown.
                    Uri uri = FileProvider.getUriForFile(ShareActivity.this, "com.rarepebble.dietdiary.fileprovider", finalLocation);

                    sendShareAnalytics();

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_intro));

                    // Set the MIME type based on the report type and format.
                    String mimeType;
                    // Database backups are SQLite whatever the stored format. Otherwise format 0
                    // means HTML and any other value CSV, matching the builder chosen in
                    // onCreateLoader.
                    if (Settings.getReportType(ShareActivity.this) == REPORT_TYPE_DB) mimeType = "application/x-sqlite3";
                    else mimeType = Settings.getShareFormat(ShareActivity.this) == 0 ? "text/html" : "text/comma-separated-values";
                    intent.setType(mimeType);

                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    // Grant temporary read permission to the content URI
                    for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
                }
                catch (Exception e) {
                    showErrorExporting(e);
                }
            }
        });
    }

    private void sendShareAnalytics() {
        int reportType = Settings.getReportType(this);
        int formatType = Settings.getShareFormat(this);

        String label = REPORT_ANALYTICS_LABELS.get(reportType);
        String action = FORMAT_ANALYTICS_LABELS.get(formatType);
    }

    /**
     * Hides the share button, shows the panel and zeroes the counters before the poll starts, so a
     * new report does not show the previous report's progress.
     */
    private void beginProgressUiUpdates() {
        findViewById(R.id.shareButton).setVisibility(View.GONE);
        findViewById(R.id.progressPanel).setVisibility(View.VISIBLE);
        progress.set(0);
        progressMax.set(0);
        displayProgress();
        ((ProgressBar)findViewById(R.id.progressBar)).setIndeterminate(false);
        progressHandler.postDelayed(pollProgress, PROGRESS_POLL_PERIOD_MILLIS);
    }

    /**
     * With progressMax 0 the bar is indeterminate and the count text hidden. With progress 3 and
     * max 10, the bar is set to 3 of 10 and the text reads 3/10.
     */
    private void displayProgress() {
        int max = progressMax.get();
        boolean isUnknown = max == 0;

        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminate(isUnknown);

        // Without a max value the bar is indeterminate and the progress text is hidden.
        if (!isUnknown) {
            progressBar.setMax(progressMax.get());
            progressBar.setProgress(progress.get());
        }

        TextView text = findViewById(R.id.progressText);
        text.setText(String.format("%d/%d", progress.get(), progressMax.get()));
        text.setVisibility(isUnknown ? View.INVISIBLE : View.VISIBLE);
    }

    private void completeExport(UriOrFile uriOrFile) {
        // On failure the progress panel stays shown and the share button hidden; only the error
        // dialog appears.
        if (uriOrFile.file == null) showErrorExporting(uriOrFile.exception);
        else {
            ShareActivity.this.findViewById(R.id.progressPanel).setVisibility(View.GONE);
            ShareActivity.this.findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
            tempFile = uriOrFile.file;
        }
    }

    private void showErrorExporting(final Exception e) {
        // Posting defers the dialog to a later main-loop message instead of showing it inside the
        // loader callback or click handler.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FinalMessage.newInstance(getString(R.string.share_failed_fmt, e.getLocalizedMessage()))
                        .show(getSupportFragmentManager(),"ShareFailedMessage");
            }
        });
    }

    // Builds the chosen report in the background.
    private LoaderManager.LoaderCallbacks<UriOrFile> reportLoaderCallbacks = new LoaderManager.LoaderCallbacks<UriOrFile>() {
        @Override
        public Loader<UriOrFile> onCreateLoader(int id, Bundle args) {
            // Format 0 selects the HTML builder, the only one that takes the show-time setting;
            // the database loader ignores the builder.
            boolean includeTimestamps = Settings.getShouldShowTime(ShareActivity.this);
            ReportBuilder builder = Settings.getShareFormat(ShareActivity.this) == 0 ?
                    new HtmlReportBuilder(ShareActivity.this, includeTimestamps) :
                    new CsvReportBuilder(ShareActivity.this);
            final Diary diary = ((App) getApplication()).getDiary();

            // Resets the progress UI each time a loader is created, including restarts from the
            // pickers.
            beginProgressUiUpdates();

            switch (Settings.getReportType(ShareActivity.this)) {
                case REPORT_TYPE_ENTRIES:
                    int entriesStartIndex = Dates.dayIndexForCalendar(firstDate);
                    int entriesEndIndex = Dates.dayIndexForCalendar(lastDate);
                    return new EntriesReportLoader(ShareActivity.this, diary, builder, entriesStartIndex, entriesEndIndex);
                case REPORT_TYPE_TOTALS:
                    int totalsStartIndex = Dates.dayIndexForCalendar(firstDate);
                    int totalsEndIndex = Dates.dayIndexForCalendar(lastDate);
                    return new TotalsReportLoader(ShareActivity.this, diary, builder, totalsStartIndex, totalsEndIndex);
                case REPORT_TYPE_ITEMS:
                    return new ItemsReportLoader(ShareActivity.this, diary, builder);
                case REPORT_TYPE_STATISTICS:
                    // Statistics cover all history up to today, so the date range is not used.
                    int endIndex = Dates.todayIndex();
                    return new StatisticsReportLoader(ShareActivity.this, diary, builder, endIndex);
                case REPORT_TYPE_DB:
                    return new DbBackupLoader(ShareActivity.this, diary);
                // An unknown stored report type yields no loader.
                default:
                    return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<UriOrFile> loader, UriOrFile uriOrFile) {
            completeExport(uriOrFile);
        }

        @Override
        public void onLoaderReset(Loader<UriOrFile> loader) {
            // Drops the file from the discarded load so the share button cannot send a stale
            // report.
            tempFile = null;
            try {
                findViewById(R.id.loadingOverlay).setVisibility(View.INVISIBLE);
                findViewById(R.id.shareButton).setVisibility(View.INVISIBLE);
            }
            catch (NullPointerException ignore) { }
        }
    };

    private interface PickerCallback {
        void onPickOption(int newValue);
    }
}
