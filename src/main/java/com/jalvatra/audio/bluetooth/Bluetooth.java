package com.jalvatra.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetooth facts of the device.
 */
public class Bluetooth {

	/**
	 * True when the device has a Bluetooth adapter (whether or not it is switched on), so a
	 * Bluetooth headset can carry call audio.
	 */
	public static boolean isBluetoothSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}
}
