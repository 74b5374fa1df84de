/*
 * Lists the saved offline map regions and lets the user leave or go back to the map to add
 * another. onCreate binds the header and description views, gives the description a font loaded
 * from assets, then displayList fills mapsList with the regions a CartoDBMapManager reports. The
 * regions are read once in onCreate.
 */
package com.torsarix.wifi.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsarix.cm.lib.core.beans.OfflineRegion;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.cm.lib.core.managers.MapManager;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.OfflineMapsArrayAdapter;

import java.util.List;

public class OfflineMapsActivity extends FonActivity {
    private static final String TAG = OfflineMapsActivity.class.getName();


    protected ListView mapsList;

    /**
     * List adapter holding the saved offline regions
     */
    protected ArrayAdapter<OfflineRegion> dataAdapter;
    private Typeface medium;
    private TextView desc;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.offlinemap_list);
        headerLayout = (ViewGroup) findViewById(R.id.header_layout);
        headerText = (TextView) headerLayout.findViewById(R.id.header_title);
        headerText.setText(R.string.menu_help);
        desc = (TextView) findViewById(R.id.offline_explanation);
        headerText.setText(R.string.offline_maps_title);
        // The font is loaded from the asset file on each creation of this screen.
        medium = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Medium.ttf");
        desc.setTypeface(medium);
        mapsList = (ListView) findViewById(R.id.map_list);
        displayList();


    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends an analytics event on every start, including returns from the background.
        FonApp.getFonAnalytics().track("OfflineMapsActivity started");
    }

    @Override
    public void doBack(View v) {
        finish();
    }


    /**
     * Returns to the map screen under this one (CLEAR_TOP, with the map's singleTop) and finishes this
     * one, so pressing back from the map does not return here.
     */
    public void doAddMap(View v) {
        String action = IntentActionsFactory.getFonMapActivityAction();
        Intent i = new Intent(action);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();


    }


    protected void displayList() {

        // Uses the application context, so the manager holds no reference to this activity.
        MapManager mapManager = new CartoDBMapManager(getApplicationContext());

        List<OfflineRegion> savedRegions = mapManager.getOfflineRegions();
        // The adapter gets the region list as returned; an empty list gives an empty ListView.
        dataAdapter = new OfflineMapsArrayAdapter(this, savedRegions);
        mapsList.setAdapter(dataAdapter);
    }


}
