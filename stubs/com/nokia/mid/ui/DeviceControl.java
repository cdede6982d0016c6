package com.nokia.mid.ui;

import org.microemu.device.DeviceFactory;

/**
 * Stand-in for Nokia's device control, which no registry serves: startVibra
 * alone, handed on to MicroEmulator's device.
 */
public class DeviceControl {

	/**
	 * Vibrates the device.
	 * @param freq the vibration frequency, 0 to 100; MicroEmulator has no use for it
	 * @param duration how long to vibrate, in milliseconds
	 */
	public static void startVibra(int freq, long duration) {
		DeviceFactory.getDevice().vibrate((int) duration);
	}
}
