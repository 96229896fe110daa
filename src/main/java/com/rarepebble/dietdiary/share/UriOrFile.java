package com.rarepebble.dietdiary.share;

import java.io.File;

// Result of a report load: the output file, or the exception that stopped it.
class UriOrFile {
    /**
     * Holds a File despite its name. It is null when the load failed.
     */
    public final File uri;
    public final Exception exception;

    /**
     * Each constructor sets one field and leaves the other null.
     */
    public UriOrFile(File uri) {
        this.uri = uri;
        this.exception = null;
    }

    public UriOrFile(Exception exception) {
        this.uri = null;
        this.exception = exception;
    }
}
