/*
 * Shows one list row per class name in a string array resource, titled by that activity's manifest
 * label, and starts the matching activity when a row is tapped. onCreate fills classNames, which
 * onItemClick later indexes by row position, so onCreate must run first.
 */
package com.dradevan.music;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/*
 * The home screen: lists the app's top-level screens by title; a tap starts that screen.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.home_screen_classes);
        // each screen is titled by its label in the manifest
        CharSequence[] titles = new CharSequence[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                titles[i] = getPackageManager().getActivityInfo(
                        new ComponentName(this, classNames[i]), 0).loadLabel(getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                // A class the package manager can't find is titled by its raw class name, so every
                // array entry still gets a row and row positions stay aligned with classNames.
                titles[i] = classNames[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions equal array indexes because titles was built in the same order as
        // classNames.
        startActivity(new Intent().setComponent(new ComponentName(this, classNames[position])));
    }

}
