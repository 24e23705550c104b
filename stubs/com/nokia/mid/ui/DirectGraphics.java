// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves.
package com.nokia.mid.ui;

/**
 * Draws 16-bit pixel arrays: format 4444 is ARGB4444, 444 is RGB444. The manipulation is 0, a
 * flip (FLIP_HORIZONTAL, FLIP_VERTICAL) and/or a counter-clockwise turn of 90, 180 or 270.
 */
public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;
	int TYPE_USHORT_444_RGB = 444;
	int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Only drawPixels; Nokia's has more methods.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format);
}
