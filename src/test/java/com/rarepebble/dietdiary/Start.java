/*
 * Resolves the package's launcher activity, registers the food provider, builds and resumes the
 * activity, then runs the main looper so its startup work lands. The decor view is then measured
 * and laid out at a fixed 1080x1920 and drawn into a bitmap that is saved as PNG.
 */
package com.rarepebble.dietdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.rarepebble.dietdiarydb.FoodDatabaseProvider;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: launches the manifest's launcher activity with the real App,
 * manifest and resources, prints what started and saves a screenshot to target/screenshot.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        // The first match is taken; with no launcher activity in the manifest this throws
        // IndexOutOfBoundsException.
        String name = found.get(0).activityInfo.name;
        launch.setClassName(context, name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // On a phone the food database app provides this; here its stand-in does.
        Robolectric.setupContentProvider(FoodDatabaseProvider.class, FoodDatabaseProvider.AUTHORITY);
        // setup() runs create, start and resume, so the provider registered above must already be
        // in place.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Twenty steps of 100 ms advance the looper clock by two seconds, running posted and
        // delayed work.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        // Fixed exact specs give the view a size without a real screen; draw needs measure and
        // layout first.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist, the stream
        // constructor throws FileNotFoundException.
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + " (" + context.getApplicationContext().getClass().getName()
                + "), title \"" + activity.getTitle() + "\"; screenshot: " + png);
    }
}
