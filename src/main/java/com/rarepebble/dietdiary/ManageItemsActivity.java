/*
 * Hosts a ManageItemsFragment as its content, adding it only when there is no saved state.
 */
package com.rarepebble.dietdiary;

import android.os.Bundle;

public class ManageItemsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            setContentFragment(new ManageItemsFragment());
        }
    }
}
