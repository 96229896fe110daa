/*
 * Hosts a preference screen with backup and restore entries. Each click launches the system
 * document picker under its own request code: the create-document picker for a backup and the
 * open-document picker for a restore. onActivityResult acts only on RESULT_OK and sends the chosen
 * URI to BackupProgress or RestoreConfirm. The fragment is added only on first creation, and
 * destroying the activity tells BackupManager that data changed.
 */
package com.rarepebble.dietdiary

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.rarepebble.dietdiary.export.BackupProgress
import com.rarepebble.dietdiary.export.RestoreConfirm

/**
 * Request codes let onActivityResult tell which picker returned, so the two values must differ.
 */
const val REQUEST_CODE_PICK_BACKUP = 3
const val REQUEST_CODE_PICK_RESTORE = 4

/**
 * Suggested file name offered in the create-document picker for a new backup.
 */
const val DEFAULT_BACKUP_NAME = "Diet Diary Backup.db"

class ManageDataActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Add the fragment only on first creation, because after recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            setContentFragment(ManageDataFragment())
        }
    }

    class ManageDataFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.manage_data_menu)
            findPreference<Preference>("manage_backup")?.setOnPreferenceClickListener {
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "application/*"
                intent.putExtra(Intent.EXTRA_TITLE, DEFAULT_BACKUP_NAME)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.getRootDirectory().absolutePath)
                startActivityForResult(intent, REQUEST_CODE_PICK_BACKUP)
                // Returning true marks the click as handled.
                true
            }

            findPreference<Preference>("manage_restore")?.setOnPreferenceClickListener {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "application/*"
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.getRootDirectory().absolutePath)
                startActivityForResult(intent, REQUEST_CODE_PICK_RESTORE)
                true
            }

            // The test entry in the menu resource is removed from the screen when it is present.
            findPreference<Preference>("TEST_undo_purchase")?.let { preference ->
                preferenceScreen.removePreference(preference)
            }

        }

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)

            // Cancelled pickers return another result code and are ignored, and the request code
            // then selects backup or restore.
            if (resultCode == Activity.RESULT_OK) {
                activity?.let { activity ->
                    when (requestCode) {
                        REQUEST_CODE_PICK_BACKUP -> {
                            BackupProgress.show(activity, data?.data)
                        }
                        REQUEST_CODE_PICK_RESTORE -> {
                            RestoreConfirm.show(activity, data?.data!!)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tell the backup manager we've changed the data, so it can be backed up.
        BackupManager.dataChanged(packageName)
    }

}
