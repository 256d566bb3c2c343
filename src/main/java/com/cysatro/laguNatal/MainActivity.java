/*
 * Reads the activities that the app's manifest declares, leaves out this one, shows their labels
 * in a plain list and starts the tapped one by class name. The screens and titles lists are filled
 * in the same order, so one list position picks both a label and its activity.
 */
package com.cysatro.laguNatal;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the screens that the manifest declares, by their titles, and opens the one
 * tapped.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final List<ActivityInfo> screens = new ArrayList<>();
        final List<CharSequence> titles = new ArrayList<>();
        try {
            final PackageManager packageManager = this.getPackageManager();
            // PackageInfo.activities is filled only when GET_ACTIVITIES is requested.
            for (final ActivityInfo info : packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skipping this class keeps the launcher from listing itself.
                if (!info.name.equals(MainActivity.class.getName())) {
                    screens.add(info);
                    titles.add(info.loadLabel(packageManager));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always there.
        }
        final ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // Position indexes screens directly, because each title was added together with its
        // activity.
        listView.setOnItemClickListener((parent, view, position, id) -> this.startActivity(new Intent().setClassName(this, screens.get(position).name)));
        this.setContentView(listView);
    }
}
