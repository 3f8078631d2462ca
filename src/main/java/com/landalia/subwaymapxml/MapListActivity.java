/*
 * Shows each map file under the assets "maps" folder as a list row and opens the map screen for
 * the tapped row. The shared SubwayMapManager is fetched in onCreate and again on each tap, where
 * it receives the chosen id and file name before ShowSubWayMapActivity starts.
 */
package com.landalia.subwaymapxml;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;

// 启动画面: assets/maps/下的地图列表
public class MapListActivity extends ListActivity {
	
	String[] mapFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SubwayMapManager.getManager(getApplicationContext()).loadUpdateDates();
		
		try {
			// If listing fails, an empty array keeps the later loops and the adapter working, and
			// the list simply shows no rows.
			mapFiles = getAssets().list("maps");
		} catch (IOException e) {
			mapFiles = new String[0];
		}
		
		// Rows are built in the same order as mapFiles, so a list position indexes both arrays.
		// For example, "hillport.xml" becomes the row "hillport".
		String[] mapIds = new String[mapFiles.length];
		for (int i = 0; i < mapFiles.length; i++) {
			mapIds[i] = mapFiles[i].replace(".xml", "");
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mapIds));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SubwayMapManager manager = SubwayMapManager.getManager(this);
		manager.setMapId((String) l.getItemAtPosition(position));
		// The file name is taken from mapFiles by position rather than rebuilt from the row text,
		// because replace removes every ".xml" in a name, not just the suffix.
		manager.setMapFile(mapFiles[position]);
		startActivity(new Intent(this, ShowSubWayMapActivity.class));
	}
}
