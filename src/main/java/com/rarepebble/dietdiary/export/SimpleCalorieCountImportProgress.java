/*
 * Runs the Simple Calorie Count import on an AsyncTask while a determinate progress dialog is
 * shown. Worker progress is thinned out before it reaches the base class's onProgress. The result
 * string (empty on success) goes to onComplete, and goToNextDialog turns it into a final success
 * or failure message. A cancellation request from the dialog is checked on each progress update
 * and ends with a toast and dismissal.
 */
package com.rarepebble.dietdiary.export;

import android.os.AsyncTask;
import android.widget.Toast;

import com.rarepebble.dietdiary.App;
import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.SimpleCalorieCountImporter;
import com.rarepebble.dietdiary.util.DataChangedListener;

public class SimpleCalorieCountImportProgress extends ProgressDialogBase {

    @Override
    protected int getMessageId() {
        return R.string.dialog_ssc_import_progress;
    }


    @Override
    protected void startWork() {
        App app = (App) getActivity().getApplication();
        // The diary is read here on the main thread, while the activity is attached, and then
        // captured for the worker.
        final Diary diary = app.getDiary();

        // The import runs off the main thread and publishes (n, total) pairs. The result is an
        // empty string on success, otherwise the exception's message, or the exception itself
        // when it has none.
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    SimpleCalorieCountImporter.ProgressReporter reporter = new SimpleCalorieCountImporter.ProgressReporter() {
                        @Override
                        public void onProgress(int n, int total) {
                            // Each call from the importer is forwarded to onProgressUpdate on the
                            // main thread as a two-element array, [n, total].
                            publishProgress(n, total);
                        }

                        @Override
                        public boolean shouldCancel() {
                            // This reporter's shouldCancel reflects the AsyncTask's own cancelled
                            // flag, so the cancel(false) call in onProgressUpdate is what stops
                            // the import loop.
                            return isCancelled();
                        }
                    };
                    diary.importFromSimpleCalorieCount(reporter);
                    return "";
                } catch (Exception e) {
                    return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // The dialog's cancel request is turned into cancel(false). That sets the flag the
                // worker polls without interrupting the thread, and onCancelled then runs instead
                // of onPostExecute.
                if (shouldCancel()) {
                    cancel(false);
                } else {
                    int n = progress[0];
                    int total = progress[1];
                    // Updates are thinned out, and the last row is always shown. The importer
                    // reports 0-based positions, so with total 100 the dialog updates at n = 0,
                    // 27, 54, 81 and 99.
                    if (n % 27 == 0 || n >= total - 1) {
                        SimpleCalorieCountImportProgress.this.onProgress(n, total);
                    }
                }
            }

            @Override
            protected void onCancelled(String s) {
                Toast.makeText(getActivity(), R.string.toast_import_cancelled, Toast.LENGTH_SHORT).show();
                dismiss();
            }

            @Override
            protected void onPostExecute(String problem) {
                SimpleCalorieCountImportProgress.this.onComplete(problem);
                // Activities that implement DataChangedListener are told to reload, whether the
                // import succeeded or failed.
                if (getActivity() instanceof DataChangedListener) {
                    ((DataChangedListener)  getActivity()).onDataChanged();
                }
            }
        }.execute();
    }

    @Override
    protected void goToNextDialog(String problem) {
        // An empty problem string means success. Any other string is put into the failure format
        // string.
        String message = problem.isEmpty()
                ? getString(R.string.dialog_scc_import_sucessful)
                : String.format(getString(R.string.dialog_scc_import_failed_fmt), problem);
        Dialogs.chainTo(FinalMessage.newInstance(message), this);
    }

    @Override
    protected boolean isIndeterminate() {
        return false;
    }
}
