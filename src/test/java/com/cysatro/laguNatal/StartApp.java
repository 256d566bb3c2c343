package com.cysatro.laguNatal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android does, from the manifest's launcher intent; with
 * -Dscreen=TITLE it then taps that entry. The services the app starts run as on Android, against
 * the content server stand-in, started here on port 8642 unless one already runs. It prints what
 * the last screen shows and writes a PNG of it to target/screenshots/. Run only on demand:
 * mvn test -Dtest=StartApp [-Dscreen=TITLE].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try {
            ContentServer.start(8642, new File("stubs/content"));
        }
        catch (java.net.BindException e) {
            // the content server already runs
        }
        final String packageName = RuntimeEnvironment.getApplication().getPackageName();
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        final String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            final ListView list = (ListView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i).toString().equals(screen)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
            final Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                throw new AssertionError("no screen titled " + screen);
            }
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Loaders and lookups finish on background threads.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ServiceRunner.run();
        }
        if (activity instanceof AppCompatActivity && ((AppCompatActivity)activity).getSupportActionBar() != null) {
            System.out.println("Action bar: " + ((AppCompatActivity)activity).getSupportActionBar().getTitle());
        }
        final View root = activity.getWindow().getDecorView();
        printTexts(root);
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(final View view) {
        if (view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0) {
            System.out.println("  " + ((TextView)view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                printTexts(((ViewGroup)view).getChildAt(i));
            }
        }
    }
}
