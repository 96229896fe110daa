package com.rarepebble.dietdiary.export;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class Dialogs {
    public static void chainTo(DialogFragment next, DialogFragment current) {
        FragmentManager fm = current.getParentFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Removing the current dialog and showing the next one in the same transaction makes the
        // swap happen as a single step. The work may end while the app is in the background,
        // after its state was saved, so the swap is allowed to miss that saved state.
        transaction.remove(current);
        transaction.add(next, null);
        transaction.commitAllowingStateLoss();
    }
}
