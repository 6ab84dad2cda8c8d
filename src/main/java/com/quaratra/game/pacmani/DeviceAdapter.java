/*
 * Reuses the map list's rows for Bluetooth device names, handing them to setMaps as a new
 * modifiable list.
 */
package com.quaratra.game.pacmani;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Bluetooth device list: rows like the map list's, one device name each.
 */
public class DeviceAdapter extends MapAdapter {

	public DeviceAdapter(Game game) {
		super(game);
	}

	public void setDevices(String[] names) {
		setMaps(new ArrayList<String>(Arrays.asList(names)));
	}
}
