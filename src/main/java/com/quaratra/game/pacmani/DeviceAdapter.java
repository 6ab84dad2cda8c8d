package com.quaratra.game.pacmani;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class DeviceAdapter extends BaseAdapter {

	private String[] names;
	
	private Context context;
	
	public DeviceAdapter(Game game) {
		context = game.activity;
	}
	
	/**
	 * Holds a copy, so later changes to the caller's array don't reach the adapter.
	 */
	public void setDevices(String[] names) {
		this.names = names.clone();
	}
	
	@Override
	public int getCount() {
		return names == null ? 0 : names.length;
	}

	/**
	 * Rows are handled by position only; no item object or id is given.
	 */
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
		if (convertView == null) {
			LayoutInflater inflater = 
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.tile_mapas, parent, false);
		}
		
		TextView tv = (TextView) convertView.findViewById(R.id.tv_tile_mapa);
		// BluetoothDevice.getName() is null for a device without a name.
		tv.setText(names[position] != null ? names[position] : "---");
		
		return convertView;
	}

}
