/*
 * Loads a palette-indexed sprite sheet from a stream and draws its frames as 4444 ARGB pixels
 * through the canvas's shared DirectGraphics. load reads the header, frame sizes, offsets and
 * palettes. It then either expands every pixel at once or, for bit depths above 20, keeps the
 * packed 4-bit indices and expands one frame at a time in setFrame. setPalette re-expands the
 * current frame from another palette block, and draw and drawAt render whatever pixelOffset and
 * currentFrame select.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

public class Sprite
{

	private short[] pixels = null;
	private short[] frameOffsets = null;
	public short[] frameWidths = null;
	public short[] frameHeights = null;
	public byte[] offsetX = null;
	public byte[] offsetY = null;
	/**
	 * Starts at 1 so the setFrame(0) at the end of load always passes its change check.
	 */
	public int currentFrame = 1;
	public int frameCount;
	public short originX = 0;
	public short originY = 0;
	public short width;
	public short height;
	public int flipMode = 0;
	private boolean transparent = true;

	private short[] palette = null;
	private byte[] pixelIndices = null;
	private byte bitDepth;

	private int pixelOffset;

	public int paletteCount;
	private boolean dirty = false;
	public int paletteBase = 0;
	public int paletteEntries;

	/**
	 * Exceptions are caught, so a missing resource leaves the sprite unloaded; p, when not null,
	 * becomes the pixel buffer and must hold pixelDataEnd times the per-byte expansion.
	 */
	public Sprite(String f, short[] p) {
	 	try
		{
			System.gc();
			InputStream fr = getClass().getResourceAsStream(f);
			load(fr, p);
			fr.close();
			fr = null;
		}
		catch (Exception e) {}
		System.gc();
	}

	/**
	 * The stream is left open for the caller to close.
	 */
	public Sprite(InputStream fr) {
		load(fr, null);
	}

	public void load(InputStream fr, short[] p) {
		try
		{			
			bitDepth = (byte)fr.read();
			paletteEntries = fr.read();
			// High nibble is the palette count, low nibble the entries per palette; zero means 1
			// and 16 respectively.
			paletteCount = (paletteEntries >> 4);
			paletteEntries &= 15;
			if (paletteEntries == 0) paletteEntries = 16;
			if (paletteCount == 0) paletteCount = 1;
			transparent = fr.read() == 1;
			frameCount = fr.read();
			// Multi-byte fields are little-endian, low byte first.
			width = (short)(fr.read() | (fr.read() << 8));
			height = (short)(fr.read() | (fr.read() << 8));

			frameWidths = new short[frameCount];
			frameHeights = new short[frameCount];
			offsetX = new byte[frameCount];
			offsetY = new byte[frameCount];
			frameOffsets = new short[frameCount];

			for (int i = 0; i < frameCount; i++) {
				frameWidths[i] = (short)fr.read();
			}
			for (int i = 0; i < frameCount; i++) {
				frameHeights[i] = (short)fr.read();
			}
			new DataInputStream(fr).readFully(offsetX);
			new DataInputStream(fr).readFully(offsetY);
			for (int i = 0; i < frameCount; i++) {
				frameOffsets[i] = (short)(fr.read() | (fr.read() << 8));
			}

			palette = new short[paletteEntries * paletteCount + 4];
			for (int i = 0; i < paletteEntries * paletteCount; i++) {
				palette[i] = (short)(fr.read() | (fr.read() << 8));
			}

			int pixelDataEnd = fr.read() | (fr.read() << 8);
			// Above 20 the indices stay packed, two per byte, and pixels only needs room for one
			// frame.
			if (bitDepth > 20) {
				pixelIndices = new byte[pixelDataEnd];
				new DataInputStream(fr).readFully(pixelIndices, 0, pixelDataEnd);
				pixels = new short[width * height + 4];
			} else {
			
				int modifier = 8;
				if (bitDepth == 4) {
					modifier = 4;
				} else if (bitDepth == 16) {
					modifier = 2;
				}

				if (p != null) {
					pixels = p;
				} else {
					pixels = new short[pixelDataEnd * modifier];
				}

				int mask;
				int shift;

				int pixIdx = 0;
				int pu = 0;
				int c = 0;
				int written = 0;

				// Worked: bitDepth 16 gives mask 15, shift 8 capped to 4 and modifier 2, two
				// pixels per byte, low nibble first; bitDepth 4 gives mask 3, shift 2 and modifier
				// 4.
				mask = bitDepth - 1;
				shift = bitDepth >> 1;
				if (shift > 2) shift = 4;

				short[] fp = pixels;
				pu = 0;

				int w;

				// each source byte expands to 'modifier' palette entries
				do {
					c = fr.read();
					w = pu * modifier;
					pixIdx = 0;
					do {
						fp[w] = palette[(c & mask)];
						c >>= shift;
						w++;
						written += 2;
					} while (++pixIdx < modifier);

				} while (++pu < (pixelDataEnd));
				// Decoded pixels already hold colours, so on this path setPalette changes nothing
				// visible.
				palette = null;
			}
			setFrame(0);
		}
		catch (Exception e) {
		}
	}

	public void setPalette(int i) {
		dirty = true;
		// Example: 16 entries per palette and i = 2 select entries 32 to 47; dirty makes setFrame
		// re-expand even though the frame number is unchanged.
		paletteBase = i * paletteEntries;
		setFrame(currentFrame);
		dirty = false;
	}

	public void setFrame(int i) {
		if (this.currentFrame != i || dirty) {
			if (bitDepth <= 16) {
				// Here the offset is an index into the fully decoded pixels array, masked to read
				// it as unsigned.
				pixelOffset = frameOffsets[i] & 0xffff;
			} else {
				// The frame is expanded into the start of pixels; each index byte fills two
				// pixels, low nibble first, so p advances twice per pass.
				pixelOffset = 0;
				int total = frameWidths[i] * frameHeights[i];
				int pix = frameOffsets[i] & 0xffff;
				for (int p = 0; p < total; p++)
				{
					pixels[p++] = palette[(pixelIndices[pix] & 0xf) + paletteBase];
					pixels[p  ] = palette[((pixelIndices[pix] & 0xff) >> 4) + paletteBase];
					pix++;
				}
			}
		}
		currentFrame = i;
	}

	public void setOrigin(int x, int y) {
		originX = (short)x;
		originY = (short)y;
	}

	public void draw() {
		if (flipMode == 0) {
			WarGameCanvas.directGraphics.drawPixels(pixels, transparent, pixelOffset, frameWidths[currentFrame], originX + offsetX[currentFrame], originY + offsetY[currentFrame], frameWidths[currentFrame], frameHeights[currentFrame], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		} else
		{
			// Mirrors the frame's x offset inside the sprite width: width 32, offsetX 4 and frame
			// width 10 place the frame at originX + 18.
			WarGameCanvas.directGraphics.drawPixels(pixels, transparent, pixelOffset, frameWidths[currentFrame], (originX + width - offsetX[currentFrame] - frameWidths[currentFrame]), originY + offsetY[currentFrame], frameWidths[currentFrame], frameHeights[currentFrame], flipMode, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	/**
	 * Places the frame's top-left at x, y, ignoring the origin and per-frame offsets.
	 */
	public void drawAt(int x, int y) {
		if (flipMode == 0) {
			WarGameCanvas.directGraphics.drawPixels(pixels, transparent, pixelOffset, frameWidths[currentFrame], x, y, frameWidths[currentFrame], frameHeights[currentFrame], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		} else {
			WarGameCanvas.directGraphics.drawPixels(pixels, transparent, pixelOffset, frameWidths[currentFrame], x, y, frameWidths[currentFrame], frameHeights[currentFrame], flipMode, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}
}
