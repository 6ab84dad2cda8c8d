/*
 * Feeds map names to an Android list view, filling one tile_mapas row per name. setMaps must be
 * called before the view asks for getCount. Only getCount and getView serve data, since getItem
 * returns null and getItemId returns 0 for every position.
 */
package com.quaratra.game.pacmani;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MapAdapter extends BaseAdapter {

	private ArrayList<String> maps;
	
	private Context context;
	private Game game;
	
	public int selected = -1;
	public int offset = 0;
	
	public MapAdapter(Game game) {
		context = game.activity;
		this.game = game;
	}
	
	public void setMaps(ArrayList<String> maps) {
		// Copies the names into a new list, so later changes to the caller's list do not show up
		// here.
		this.maps = new ArrayList<String>();
		this.maps.addAll(maps);
	}
	
	@Override
	public int getCount() {
		return maps.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row and inflates a new one only when none is passed in.
		if (convertView == null) {
			LayoutInflater inflater = 
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.tile_mapas, parent, false);
		}
		
		TextView tv = (TextView) convertView.findViewById(R.id.tv_tile_mapa);
		tv.setText(maps.get(position));
		
		return convertView;
	}

}
