// Stand-in for the Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
// A device stand-in: this machine has no lights and no vibra, so both calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
	}
}
