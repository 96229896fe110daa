package com.rarepebble.dietdiary

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat

class ManageDataDeleteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            setContentFragment(ManageDataDeleteFragment())
            // The warning is shown inside the first-creation check, so it isn't repeated after
            // rotation. A showing dialog fragment is restored on its own.
            BackupPrompt().show(supportFragmentManager, "")
        }
    }

    class ManageDataDeleteFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.manage_data_delete)
            activity?.let { addClickHandlers(it, preferenceManager) }
        }

    }
}
