/*
 * Builds the launcher list from SCREENS and SCREEN_TITLES plus two fixed rows. Each tapped
 * position maps back to its target: an audio screen, the store link or the settings.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the header image, then an entry for each audio screen, the store link and the
 * settings.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and SCREEN_TITLES are parallel arrays, where title i opens screen i, so both must
     * keep the same length and order.
     */
    static final Class<?>[] SCREENS = {Audio269516.class, Audio269521.class, Audio269523.class, Audio269524.class,
            Audio269527.class, Audio269528.class, Audio269530.class, Audio269531.class, Audio269535.class, Audio269541.class};
    static final int[] SCREEN_TITLES = {R.string.Audio269516_activity_title, R.string.Audio269521_activity_title,
            R.string.Audio269523_activity_title, R.string.Audio269524_activity_title, R.string.Audio269527_activity_title,
            R.string.Audio269528_activity_title, R.string.Audio269530_activity_title, R.string.Audio269531_activity_title,
            R.string.Audio269535_activity_title, R.string.Audio269541_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Two rows follow the screens: index SCREENS.length is the store link and the next index
        // is settings, which is 10 and 11 with the ten screens here.
        String[] entries = new String[SCREENS.length + 2];
        for (int i = 0; i < SCREENS.length; i++) {
            entries[i] = getString(SCREEN_TITLES[i]);
        }
        entries[SCREENS.length] = getString(R.string.Market229196_title);
        entries[SCREENS.length + 1] = getString(R.string.settings);
        ListView list = findViewById(R.id.entries);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions mirror the entries built in onCreate: 0 to 9 open screens, 10 opens the store
        // link and 11 opens settings.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else if (position == SCREENS.length) {
            new Market229196().runIntent(this);
        } else {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }
}
