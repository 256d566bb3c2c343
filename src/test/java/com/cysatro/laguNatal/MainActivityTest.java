/*
 * Checks that the launcher activity shows its title and lists each activity of the package other
 * than itself, in the order PackageManager reports them and under their labels. It also checks
 * that tapping each entry starts that activity.
 */
package com.cysatro.laguNatal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsEachScreenByTitleAndOpensTheOneTapped() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Lagu Natal", activity.getSupportActionBar().getTitle().toString());
        final PackageManager packageManager = activity.getPackageManager();
        final List<ActivityInfo> screens = new ArrayList<>();
        // The launcher's own entry is left out, so the list has one entry for each other screen.
        for (final ActivityInfo info : packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.equals(MainActivity.class.getName())) {
                screens.add(info);
            }
        }
        // The list is taken to be the first child of the content view.
        final ListView list = (ListView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screens.size(), list.getAdapter().getCount());
        for (int i = 0; i < screens.size(); i++) {
            assertEquals(screens.get(i).loadLabel(packageManager).toString(), list.getAdapter().getItem(i).toString());
            // getView supplies the row view for the click, and getNextStartedActivity removes each
            // started intent, so each pass of the loop reads the intent from its own tap.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            final Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens.get(i).name, started.getComponent().getClassName());
        }
    }
}
