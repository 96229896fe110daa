package com.rarepebble.dietdiary.share;

import java.io.File;

// Result of a report load: the output file, or the exception that stopped it.
class UriOrFile {
    /**
     * It is null when the load failed.
     */
    public final File file;
    public final Exception exception;

    /**
     * Each constructor sets one field and leaves the other null.
     */
    public UriOrFile(File file) {
        this.file = file;
        this.exception = null;
    }

    public UriOrFile(Exception exception) {
        this.file = null;
        this.exception = exception;
    }
}
