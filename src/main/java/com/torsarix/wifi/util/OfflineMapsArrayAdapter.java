/*
 * Shows each offline map region as a list row with its id, name and hotspot count. Tapping a row
 * starts the compass action with the region's numeric id and name as extras. The row's delete
 * button removes the region's offline hotspots through CartoDBMapManager, then drops the region
 * from the held list and refreshes; if deletion throws MapException, it shows a toast instead.
 */
package com.torsarix.wifi.util;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torsarix.cm.lib.core.beans.OfflineRegion;
import com.torsarix.cm.lib.core.exceptions.MapException;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.cm.lib.core.managers.MapManager;
import com.torsarix.wifi.R;

import java.util.List;

public class OfflineMapsArrayAdapter extends ArrayAdapter<OfflineRegion> {

	private List<OfflineRegion> regions;
	
	public OfflineMapsArrayAdapter(Context context, List<OfflineRegion> regions) {
		super(context, R.layout.offlinemap_list_item, regions);
		this.regions = regions;
	}
	
    @Override
	public int getCount() {
        // Counts the held list, the same one given to the superclass, so a region removed by the
        // delete button disappears on the next refresh.
        return regions.size();
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            v = li.inflate(R.layout.offlinemap_list_item, parent, false);
        }

        final OfflineRegion offlineRegion = regions.get(position);
        // A null entry leaves the inflated or recycled row as it was. Listeners are set again on
        // each call, so a recycled row acts on the region now at this position.
        if (offlineRegion != null) {
            Button button = (Button) v.findViewById(R.id.map_delete);

        	TextView map_id = (TextView) v.findViewById(R.id.map_id);
        	map_id.setText(offlineRegion.getId());
        	
        	TextView title = (TextView) v.findViewById(R.id.mapname_title);
        	title.setText(offlineRegion.getName());
        	
        	TextView spots_per_map = (TextView) v.findViewById(R.id.mapspots_count);
        	spots_per_map.setText(offlineRegion.getNumHotspots() + " " + getContext().getResources().getString(R.string.fonspots));
        	
        	View.OnClickListener clicklistener= new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(IntentActionsFactory.getCompassActivityAction());                
                // The id must be a decimal integer string, or parseInt throws
                // NumberFormatException inside the click.
                i.putExtra("mapid", Integer.parseInt(offlineRegion.getId()));
                i.putExtra("name", offlineRegion.getName());
                getContext().startActivity(i);
	        }
	      };
	        
	      v.setOnClickListener(clicklistener);
		      
	      button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MapManager mapManager = new CartoDBMapManager(getContext());
						try {
							mapManager.deleteOfflineHotspots(offlineRegion.getName());
							regions.remove(offlineRegion);
							notifyDataSetChanged();
						} catch (MapException e) {
							Toast.makeText(getContext(), R.string.error_delete_map, Toast.LENGTH_LONG).show();
						}
					}
				});
	        }

        return v;
    }
}
