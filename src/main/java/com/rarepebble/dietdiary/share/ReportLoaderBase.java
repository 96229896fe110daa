/*
 * Handles background loading for text reports: a subclass writes its report into the given writer,
 * and this class takes care of the file, the encoding, progress and cancellation. The report goes
 * to a .tmp file in the cache's shared-docs folder, named from the lowercased localized report
 * title and the builder's extension. The result carries either that file or the error. Progress
 * goes into ShareActivity's shared counters, and a loader reset sets a flag that updateProgress
 * returns so the subclass loop can stop.
 */
package com.rarepebble.dietdiary.share;

import android.content.Context;

import com.google.common.io.Files;
import com.rarepebble.dietdiary.loaders.MinimalLoaderBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public abstract class ReportLoaderBase extends MinimalLoaderBase<UriOrFile> {
    protected final String subtitle;
    private final String baseFilename;
    /**
     * Volatile because onReset sets it on another thread while buildReport reads it in the
     * background.
     */
    private volatile boolean shouldCancel = false;

    public ReportLoaderBase(Context context, int baseTextId, String extension) {
        super(context);
        this.subtitle = context.getString(baseTextId);
        // For example, a title of Items with extension csv gives items.csv.
        baseFilename = subtitle.toLowerCase() + "." + extension;
    }

    protected abstract void buildReport(Writer writer) throws IOException;

    @Override
    public final UriOrFile loadInBackground() {
        final File cacheFolder = new File(getContext().getCacheDir(), "shared-docs");
        final File tempFile = new File(cacheFolder, baseFilename + ".tmp");
        try {
            Files.createParentDirs(tempFile);
            OutputStream ostream = new FileOutputStream(tempFile);
            Writer writer = new OutputStreamWriter(ostream, "UTF-8");
            try {
                buildReport(writer);
            } finally {
                // Closing flushes the buffered text into the file before the file is returned, and
                // releases the file when buildReport fails.
                writer.close();
            }
            return new UriOrFile(tempFile);
        } catch (Exception e) {
            return new UriOrFile(e);
        }
    }

    static File tempFileToFinalFile(File tempFile) throws IOException {
        final String tempFileName = tempFile.getPath();
        // Only a trailing .tmp is removed, so .../items.csv.tmp becomes .../items.csv; the temp
        // file is copied, not moved, and stays in place.
        final String finalFileName = tempFileName.replaceFirst("\\.tmp$", "");
        final File finalFile = new File(finalFileName);
        Files.copy(tempFile, finalFile);
        return finalFile;
    }

    /**
     * While not cancelled, publishes currentItemIdx of totalItems; once cancelled, it leaves the
     * counters as they are and returns true so the caller's loop breaks.
     */
    boolean updateProgress(int currentItemIdx, int totalItems) {
        if (!shouldCancel) {
            ShareActivity.progress.set(currentItemIdx);
            ShareActivity.progressMax.set(totalItems);
        }
        return shouldCancel;
    }

    @Override
    protected void onReset() {
        super.onReset();
        shouldCancel = true;
    }
}
