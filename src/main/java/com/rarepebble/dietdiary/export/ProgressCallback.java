package com.rarepebble.dietdiary.export;

/**
 * The job polls shouldCancel, reports progress through onProgress, and ends with one call to
 * onComplete, whether it finished or was aborted.
 */
public interface ProgressCallback {
    /**
     * A long-running process should occasionally check this, and abort if it
     * returns true.
     *
     * @return whether the process should abort
     */
    boolean shouldCancel();

    /**
     * A long-running process should make occasional callbacks to this so that the UI
     * can show progress and remain interactive
     *
     * @param current  The latest progress
     * @param expected The expected final progress
     */
    void onProgress(int current, int expected);

    /**
     * When the operation successfully finishes (or is aborted), it should call this method with
     * a message suitable for showing to the user about what happened.
     *
     * @param message Completion message
     */
    void onComplete(String message);
}
