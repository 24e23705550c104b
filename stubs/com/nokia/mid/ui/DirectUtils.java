// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	/**
	 * Nokia's DirectUtils also offers createImage; only getDirectGraphics exists here.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int turn = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) % 360;
				boolean side = turn == 90 || turn == 270;
				int w = side ? height : width, h = side ? width : height;
				// The drawn box, clipped to the graphics' clip.
				int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
				int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
				int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
				if (left >= right || top >= bottom) return;
				int w2 = right - left;
				int[] rgb = new int[w2 * (bottom - top)];
				int n = 0;
				for (int dy = top - y; dy < bottom - y; dy++) {
					for (int dx = left - x; dx < right - x; dx++) {
						// Undo the turn, then the flips, to find the source pixel.
						int sx = dx, sy = dy;
						if (turn == 90) { sx = width - 1 - dy; sy = dx; }
						else if (turn == 180) { sx = width - 1 - dx; sy = height - 1 - dy; }
						else if (turn == 270) { sx = dy; sy = height - 1 - dx; }
						if ((manipulation & FLIP_HORIZONTAL) != 0) sx = width - 1 - sx;
						if ((manipulation & FLIP_VERTICAL) != 0) sy = height - 1 - sy;
						int p = pixels[offset + sy * scanlength + sx];
						int a = (format == TYPE_USHORT_4444_ARGB && transparency) ? ((p >> 12) & 15) * 17 : 255;
						rgb[n++] = (a << 24) | ((p >> 8) & 15) * 0x110000 | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
					}
				}
				// MicroEmulator's drawRGB copies pixels without blending, so only the runs of
				// opaque pixels are drawn and the see-through ones are left out.
				for (int row = 0; row < bottom - top; row++) {
					for (int i = row * w2, end = i + w2; i < end; ) {
						int run = i;
						while (run < end && rgb[run] >>> 31 != 0) run++;
						if (run > i) g.drawRGB(rgb, i, w2, left + i - row * w2, top + row, run - i, 1, false);
						i = run + 1;
					}
				}
			}
		};
	}
}
