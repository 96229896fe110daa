/*
 * Creates the one Diary that the whole app shares when the Application starts, and closes it in
 * onTerminate.
 */
package com.rarepebble.dietdiary;

import android.app.Application;

import com.rarepebble.dietdiary.model.Diary;

public class App extends Application {

    private Diary diary;

    public Diary getDiary() { return diary; }

    @Override
    public void onCreate() {
        super.onCreate();
        diary = new Diary(this);
    }

    @Override
    public void onTerminate() {
        diary.close();
        super.onTerminate();
    }
}
