// Stand-in for the Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas in full-screen mode. The key constants are the codes MicroEmulator sends.
 */
public abstract class FullCanvas extends Canvas
{
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;
	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;
	public static final int KEY_LEFT_ARROW = -3;
	public static final int KEY_RIGHT_ARROW = -4;

	/**
	 * Unlike Nokia's, addCommand isn't refused.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
