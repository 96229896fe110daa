package com.rarepebble.dietdiary

/**
 * These tell onActivityResult which picker returned, so they must differ.
 */
const val REQUEST_CODE_PICK_BACKUP = 3
const val REQUEST_CODE_PICK_RESTORE = 4

const val DEFAULT_BACKUP_NAME = "Diet Diary Backup.db"
