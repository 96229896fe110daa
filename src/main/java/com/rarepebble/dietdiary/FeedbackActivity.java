/*
 * Decides when to ask the user for feedback and, once launched, sends them either straight to
 * email or to a choice between email and rating. shouldPrompt combines a one-shot static flag set
 * by setIsGoodTimeToPrompt with a stored already-prompted setting and two diary usage checks, and
 * recordHavePrompted stores that setting. On first creation the activity shows the choice dialog
 * only if the diary has enough non-empty days, and otherwise opens email directly. Choosing an
 * option or cancelling the dialog finishes the activity.
 */
package com.rarepebble.dietdiary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.settings.Settings;

import static com.rarepebble.dietdiary.Dates.todayIndex;

public class FeedbackActivity extends AppCompatActivity {
    private static final int MIN_CONSECUTIVE_DAYS_BEFORE_FEEDBACK_PROMPTED = 30;
    private static final int MIN_NON_EMPTY_DAYS_BEFORE_RATING_OFFERED = 30;
    /**
     * Static, so it is shared by the whole process and resets to false when the process restarts.
     */
    private static boolean isGoodTimeToPrompt;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Settings.applyTransparentTheme(this);
        // Only on first creation, so recreating the activity does not show the dialog again or
        // reopen email.
        if (savedInstance == null) {
            // Do what we came for.
            if (haveSufficientExperienceToRate(((App) getApplication()).getDiary()))
                FeedbackTypeDialog.show(getSupportFragmentManager());
            else
                goToEmail(this);
        }
    }

    public static void setIsGoodTimeToPrompt() {
        isGoodTimeToPrompt = true;
    }

    public static boolean shouldPrompt(Context context, Diary diary) {
        // All four checks must hold; the two diary checks are skipped as soon as an earlier one
        // fails.
        boolean result = isGoodTimeToPrompt
                && ! Settings.getHavePromptedForFeedback(context)
                && haveSufficientExperienceToRate(diary)
                && haveRecentlyUsedAppContinuously(diary);

        // Reset, so the prompt is only considered once per request.
        isGoodTimeToPrompt = false;
        return result;
    }

    public static void recordHavePrompted(Context context) {
        Settings.setHavePromptedForFeedback(context);
    }

    public static boolean haveSufficientExperienceToRate(Diary diary) {
        // Strictly greater, so exactly 30 non-empty days is not enough and 31 is.
        return diary.getNonEmptyDayCount() > MIN_NON_EMPTY_DAYS_BEFORE_RATING_OFFERED;
    }

    private static boolean haveRecentlyUsedAppContinuously(Diary diary) {
        int today = todayIndex();
        // Today must have entries and the last empty day must be more than 30 days back: with
        // today at 100, a last empty day of 69 passes (31) and 70 fails (30).
        return diary.hasEntriesOn(today) && today - diary.getLastEmptyDayIndex() > MIN_CONSECUTIVE_DAYS_BEFORE_FEEDBACK_PROMPTED;
    }


    public static class FeedbackTypeDialog extends DialogFragment {

        public static void show(FragmentManager fragmentManager) {
            new FeedbackTypeDialog().show(fragmentManager, "FeedbackTypeDialog");
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.feedback_dialog_title)
                    .setItems(R.array.feedback_dialog_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index follows the order of the options array resource: 0 opens
                            // email, 1 opens the rating page, and any other index does nothing.
                            switch (which) {
                                case 0:
                                    goToEmail(getActivity());
                                    break;
                                case 1:
                                    goToPlayStore(getActivity());
                                    break;
                            }
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling finishes the host activity, since without a choice it has nothing left to
            // do.
            getActivity().finish();
        }
    }


    public static void goToEmail(FragmentActivity activity) {
        Toast.makeText(activity, R.string.feedback_email_prompt_toast, Toast.LENGTH_LONG).show();
        // The subject string is URI-encoded so spaces and punctuation survive in the mailto query.
        String url = String.format("mailto:feedback@mail.example?subject=%s", Uri.encode(activity.getString(R.string.feedback_email_subject)));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        activity.finish();
    }

    private static void goToPlayStore(FragmentActivity activity) {
        Toast.makeText(activity, R.string.feedback_rating_prompt_toast, Toast.LENGTH_LONG).show();
        // Opens the app's store listing through the market URI scheme, then finishes like the
        // email path.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.rarepebble.dietdiary")));
        activity.finish();
    }
}
