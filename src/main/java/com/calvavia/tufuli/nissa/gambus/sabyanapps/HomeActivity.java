/*
 * Builds a plain ListView in code, fills it with the screens' titles and starts the matching
 * activity on a tap.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by title and opens the one tapped. It is the parent
 * the screens name in R.array.activity_000_classes.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * SCREENS and TITLES are parallel: entry i of one belongs to entry i of the other, so a new
     * screen must go into both at the same place.
     */
    private static final Class<?>[] SCREENS = { Audio301480.class, Audio305313.class, Audio306120.class,
            Audio306123.class };
    private static final int[] TITLES = { R.string.Audio301480_activity_title, R.string.Audio305313_activity_title,
            R.string.Audio306120_activity_title, R.string.Audio306123_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position indexes SCREENS directly, which holds because the
                // adapter's rows follow TITLES in order.
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
