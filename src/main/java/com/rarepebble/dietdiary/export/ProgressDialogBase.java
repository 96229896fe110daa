package com.rarepebble.dietdiary.export;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.rarepebble.dietdiary.R;

/**
 * A non-cancelable progress dialog that survives activity recreation and passes the job's result
 * on to a follow-up dialog.
 */
public abstract class ProgressDialogBase extends DialogFragment implements ProgressCallback {
    private String completionMessage = null;
    private boolean shouldCancel = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so onCreate and startWork run once per job rather than once
        // per rotation.
        setRetainInstance(true);
        // Back and outside taps can't dismiss the dialog. The only way to stop the job is the
        // cancel button, which sets the flag the job polls.
        setCancelable(false);
        startWork();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The indeterminate dialog has no cancel button, so shouldCancel stays false for it.
        if (isIndeterminate()) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getMessageId())
                    .setView(new ProgressBar(getActivity()))
                    .create();
        } else {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getMessageId())
                    .setView(getActivity().getLayoutInflater().inflate(R.layout.progress, null))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Never used: the button's click listener is replaced in onStart.
                        }
                    })
                    .create();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Don't auto-dismiss
        Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shouldCancel = true;
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This delivers a completion that arrived while no activity was attached.
        if (completionMessage != null) {
            goToNextDialog(completionMessage);
        }
    }

    @Override
    public void onDestroyView() {
        // Without this, the retained dialog's dismiss message fires when its view is torn down
        // during recreation, and the dialog closes.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onProgress(int current, int expected) {
        // Only the determinate layout contains these views.
        ProgressBar progressBar = getDialog().findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(false);
        // Multiplying before dividing keeps integer precision. For example, max 100, current 30
        // and expected 120 gives 25. An expected value of 0 throws ArithmeticException.
        progressBar.setProgress(progressBar.getMax() * current / expected);

        TextView progressText = getDialog().findViewById(R.id.progress_text);
        progressText.setText(String.format("%d / %d", current, expected));
    }

    @Override
    public boolean shouldCancel() {
        return shouldCancel;
    }

    @Override
    public void onComplete(String message) {
        // The activity is null between detaching and reattaching during recreation.
        if (getActivity() == null) {
            // Queue up the completion message until onAttach is called with new activity.
            completionMessage = message;
        } else {
            goToNextDialog(message);
        }
    }

    /**
     * Concrete classes must implement this, and launch a new "done" dialog based on this message.
     *
     * @param message The final status
     */
    protected abstract void goToNextDialog(String message);

    /**
     * Concrete subclasses must kick off the actual work, and call
     * onComplete as appropriate.
     */
    protected abstract void startWork();

    /**
     * Whether the progress bar is indeterminate or not.
     *
     * @return whether the work has measurable progress
     */
    protected abstract boolean isIndeterminate();

    /**
     * Resource ID of the progress message to show
     *
     * @return Resource ID
     */
    protected abstract int getMessageId();
}
