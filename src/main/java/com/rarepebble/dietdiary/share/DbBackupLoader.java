/*
 * Produces, off the main thread, a copy of the diary database written into the app cache's
 * shared-docs folder, and returns either that file or the exception that stopped the backup.
 */
package com.rarepebble.dietdiary.share;

import android.content.Context;

import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.loaders.MinimalLoaderBase;
import com.rarepebble.dietdiary.model.Diary;

import java.io.File;

public class DbBackupLoader extends MinimalLoaderBase<UriOrFile> {
    private final Diary diary;
    protected final String baseFilename;

    public DbBackupLoader(Context context, Diary diary) {
        super(context);
        this.diary = diary;
        // The .tmp suffix fits the pattern that ReportLoaderBase.tempFileToFinalFile removes,
        // which would leave a name ending in .db.
        baseFilename = context.getString(R.string.share_name_db) + ".db.tmp";
    }

    @Override
    public final UriOrFile loadInBackground() {
        final File cacheFolder = new File(getContext().getCacheDir(), "shared-docs");
        final File dbFile = new File(cacheFolder, baseFilename);
        try {
            cacheFolder.mkdirs();
            // Progress is set to zero of zero because the backup call publishes no step-by-step
            // updates here.
            ShareActivity.progress.set(0);
            ShareActivity.progressMax.set(0);
            diary.backup(dbFile);
            return new UriOrFile(dbFile);
        } catch (Exception e) {
            return new UriOrFile(e);
        }
    }
}
