/*
 * Builds its list from the class names in R.array.activity_000_classes and opens the chosen one by
 * reflection. onCreate fills classNames and the titles in the same order, so onItemClick can use
 * the clicked position directly as an index into classNames.
 */
package com.mivorio.dev710560.app779773;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists every entry of R.array.activity_000_classes by its title. Choosing an entry
 * starts that screen, or runs it when it is not an activity.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AnalyticsTracker.isEnabled()) {
            com.flurry.android.a.a(getApplicationContext(), new AppLaunchListener());
        }
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // The simple name is the text after the last dot: "a.b.Audio297835" gives
            // "Audio297835", whose title is the string resource "Audio297835_activity_title".
            String name = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> entry = Class.forName(classNames[position]);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // A non-activity class needs a no-argument constructor and a public
                // runIntent(Context) method; any reflection failure ends in the
                // IllegalStateException below.
                entry.getMethod("runIntent", android.content.Context.class).invoke(entry.newInstance(), this);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open " + classNames[position], e);
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is only being recreated, so the session ends only
        // when the launcher is really closing.
        if (isFinishing()) {
            AnalyticsTracker.endSession();
        }
        super.onDestroy();
    }
}
