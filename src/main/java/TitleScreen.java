/*
 * Runs the menu, options, text and high-score screens drawn over a moving streak backdrop.
 * loadState fills items from the "/n" resource and WarGameCanvas.texts, or builds the score table
 * itself; items[0] is the heading and rows start at items[1]. update reads the canvas key flags
 * each tick, moves the selection and scroll target, and returns a code for the caller. paint eases
 * scrollOffset toward that target and draws the rows, sharing the object lock and the busy flag
 * with loadState.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TitleScreen
{

	/**
	 * Indexed by fontIndex, 0 bold and 1 plain: itemOffsets is the list's top inset and the
	 * highlight height, itemHeights the row pitch.
	 */
	public final static int[] itemOffsets = {16, 11};
	public final static int[] itemHeights = {15, 10};
	/**
	 * Shared by all instances; streakEdge picks the edge a streak enters from and so its
	 * direction.
	 */
	static int[] streakX = new int[10];
	static int[] streakY = new int[10];
	static int[] streakSpeed = new int[10];
	static int[] streakEdge = new int[10];
	Font[] fonts = new Font[2];
	public static String[] scoreNames = {"GOD...", "GOD...", "GOD...", "GOD...", "GOD...", "a"};
	public static int[] scores = {0, 0, 0, 0, 0, 0};

	int cooldown;
	private final int repeatDelay = 4;
	WarGameCanvas owner = null;
	int fontIndex;
	int selected;
	int itemCount;
	/**
	 * 0 ignores back; 2 is a read-only list with no highlight or confirm, where up and down scroll
	 * instead of stepping.
	 */
	int mode;
	String[] items = new String[40];
	int scrollOffset;
	int targetScroll;
	int state = 10;
	int previousState;
	boolean busy = false;
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	boolean freshInstall;
	static int angle = 0;
	char[] lineBuffer = new char[20 * 20];

	/**
	 * Spawns each streak just off its edge: 0 right of x 128, 1 below y 128, 2 left of 0, 3 above
	 * 0, with the other coordinate a random multiple of 10.
	 */
	public TitleScreen(WarGameCanvas o) {
		this.owner = o;
		fonts[0] = boldFont;
		fonts[1] = plainFont;

		for (int i = 0; i < 10; i++) {
			streakEdge[i] = SpriteWorld.randomInt(4);
			streakSpeed[i] = 4 + SpriteWorld.randomInt(5);
			streakX[i] = SpriteWorld.randomInt(13) * 10;
			streakY[i] = SpriteWorld.randomInt(13) * 10;
			switch (streakEdge[i]) {
				case 0:
					streakX[i] = 128 + SpriteWorld.randomInt(40);
					break;
				case 1:
					streakY[i] = 128 + SpriteWorld.randomInt(40);
					break;
				case 2:
					streakX[i] = -SpriteWorld.randomInt(40);
					break;
				case 3:
					streakY[i] = -SpriteWorld.randomInt(40);
					break;
			}
		}
	}

	/**
	 * Holds the lock that paint holds, since paint reads the items array this method clears.
	 */
	public synchronized void loadState(int ctx) {
		while (busy)
		{
		}
		if (ctx == 0 | ctx == 4) {
			freshInstall = owner.isFreshInstall();
		} else {
			freshInstall = false;
		}
		// Reloading the same state keeps items, selection and scroll, so toggling an option leaves
		// the cursor in place.
		if (ctx != state) {

			previousState = state;
			state = ctx;
			scrollOffset = 0;
			targetScroll = 0;
			selected = 0;
			for (int i = 0; i < 40; i++)
				items[i] = null;
			System.gc();
		}

		// Each of five names is padded with at least one dot until name, dots and score measure
		// 100 pixels, and paint right-aligns the score at x 110; names already that wide get no
		// dots.
		if (ctx == 5) {
			items[0] = WarGameCanvas.texts[20];
			fontIndex = 0;
			
			for (int i = 0; i < 40; i++)
				lineBuffer[i] = '.';
			for (int i = 0; i < 5; i++) {
				int width = fonts[fontIndex].stringWidth(scoreNames[i] + scores[i]);
				if (width < 100) {
					int dotNum = 1;
					while ((fonts[fontIndex].charsWidth(lineBuffer, 0, dotNum) + width) < 100) {
						dotNum++;
					}
					items[i + 1] = scoreNames[i] + new String(lineBuffer, 0, dotNum);
				} else {
					items[i + 1] = scoreNames[i];
				}
			}
			itemCount = 5;
			selected = 0;
			mode = 2;
			return;
		}

		try
		{
			int lineLen;
			int pos;
			char c;
			boolean working = true;
			int wLen = 1;
			int wPos = 0;
			int wWidth = 0;
			int value, cont;

			// The resource opens with 2-byte little-endian offsets, one per state, each counted
			// from just after its own entry.
			InputStream fr = getClass().getResourceAsStream("/n");
			new DataInputStream(fr).skipBytes(ctx * 2);
			int pos1 = fr.read() + (fr.read() << 8);
			new DataInputStream(fr).skipBytes(pos1);
			// ASCII record: mode digit, backslash, one or two count digits, backslash, font digit,
			// backslash, one or two text-index digits, backslash; 1\12\0\3\ gives mode 1, 12 rows,
			// font 0, text 3.
			mode = fr.read() - 48;
			if ((byte)(fr.read()) != 92)
			{
				return;	// each field is followed by '\\'
			}
			itemCount = fr.read() - 48;
			value = 0;
			cont = (byte) fr.read();
			value += (cont - 48);
			// With a second digit, the backslash after it is read without a check; with one digit,
			// cont has already consumed it.
			if (cont != 92)
			{
				itemCount = itemCount * 10 + value;
				cont = fr.read();
			}
			fontIndex = fr.read() - 48;
			
			if ((byte)(fr.read()) != 92)
			{	// followed by '\\'
				return;
			}

			pos = fr.read() - 48;
			cont = (byte) fr.read();
			value = 0;
			value += (cont - 48);
			if (cont != 92)
			{
				pos = pos * 10 + value;
				cont = fr.read();
			}
			lineLen = 0;
			pos1 = 0;
			// texts[pos] holds every row separated by '/', and pos1 runs on across rows; a row
			// without a closing '/' throws and ends loading through the catch.
			for (int l = 0; l < itemCount; l++)
			{
				lineLen = 0;
				c = WarGameCanvas.texts[pos].charAt(pos1++);
				while (c != '/')
				{
					lineBuffer[lineLen] = c;
					lineLen++;
					c = WarGameCanvas.texts[pos].charAt(pos1++);
				}
				// Row 1 is wrapped to 98 pixels: wLen grows to the next space or '&', a fitting
				// run is remembered in wWidth and emitted once the next word overflows or an '&'
				// comes, skipping a leading '&'. The remainder is emitted last, l is pushed past
				// the loop, and the screen becomes a read-only list.
				if (mode == 4 && l == 1)
				{
					// word-wrap this line into several items, '&' forces a break
					working = true;
					wLen = 1;
					wPos = 0;
					wWidth = 0;
					int writePos = 1;

					while (working)
					{
						while (!(lineBuffer[wPos + wLen] == ' ' || lineBuffer[wPos + wLen] == '&'))
						{
							wLen++;
						}
						if (fonts[fontIndex].charsWidth(lineBuffer, wPos, wLen) > 98 || lineBuffer[wPos + wLen] == '&')
						{
							if (lineBuffer[wPos + wLen] == '&') {
								wWidth = wLen;
							}
							if (lineBuffer[wPos] == '&') {
								wPos++;
								wWidth--;
							}
							items[writePos] = new String(lineBuffer, wPos, wWidth);
							wLen = 1;
							wPos += wWidth;
							wWidth = 0;
							writePos++;
						} else {
							wWidth = wLen;
							wLen++;
						}
						if (wPos + wLen >= lineLen)
						{
							if (lineBuffer[wPos] == '&') {
								wPos++;
							}
							items[writePos] = new String(lineBuffer, wPos, wLen - 1);
							writePos++;
							working = false;
							itemCount = writePos;
							l = itemCount + 2;
							mode = 2;
						}
					}
				}
				else if (freshInstall && l >= 2)
				{
					if (l > 2) {
						items[l - 1] = new String(lineBuffer, 0, lineLen);
					}
				}
				else
				{
					items[l] = new String(lineBuffer, 0, lineLen);
				}
				lineLen = 0;
				System.gc();
			}
			fr.close();
			fr = null;
			System.gc();
			// Count excludes the heading, and one more on a fresh install, which drops a line.
			itemCount--;
			if (freshInstall) {
				itemCount--;
			}

			// Options rows 1 and 2 get texts[4] or texts[5] appended from optionFlags[0] and [1].
			if (state == 1) {
				for (int i = 0; i < 2; i++) {
					items[i + 1] = items[i + 1] + " " + (owner.optionFlags[i] 
							? WarGameCanvas.texts[4] : WarGameCanvas.texts[5]);
				}
			}
			System.gc();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Returns 0 to stay, or a code: 10, 20 or 999 from the main menu, 11 for back on state 4, 1
	 * for back to state 1.
	 */
	public int update() {
		if (cooldown > 0)
			cooldown--;

		if (WarGameCanvas.backPressed && mode != 0) {
			if (state == 4) {
				WarGameCanvas.backPressed = false;
				return 11;
			}
			// loadState stores the current state as previousState, so a second back returns here.
			loadState(previousState);
			if (previousState == 1) {
				return 1;
			}
		}
		
		if (WarGameCanvas.confirmPressed && mode != 2) {
			WarGameCanvas.confirmPressed = false;
			if (state == 1) {
				// Confirm on options flips the selected flag, stops sound when flag 0 turns off,
				// and reloads to rewrite the labels.
				owner.optionFlags[selected]
						= !owner.optionFlags[selected];
				if (selected == 0 && !owner.optionFlags[selected])
					owner.stopSound();
				loadState(state);
			}

			if (state == 0 | state == 4) {
				int s = selected;
				// On a fresh install the dropped entry is skipped, so the cases keep the same meaning.
				if (freshInstall && s > 0) {
					s++;
				}
				switch (s)
				{
					case 0:
						return 10;
						
					case 1:
						return 20;
						
					case 2:
						loadState(5);
						break;
						
					case 3:
						loadState(1);
						break;
						
					case 4:
						loadState(2);
						break;
						
					case 5:
						loadState(3);
						break;

					case 6:
						return 999;
				}
			}
		}
		if (WarGameCanvas.downPressed && cooldown == 0) {
			// The 4-tick cooldown sets the auto-repeat rate of a held key.
			cooldown = repeatDelay;
			if (mode != 2)
			{
				if (selected < itemCount - 1)
				{
					selected++;
					// Scrolls a row when the next row's middle passes y 112: with font 0 and no
					// scroll, selected 3 gives 105, selected 4 gives 120, so targetScroll drops by
					// 15.
					if ((22 + itemOffsets[fontIndex] + ((selected + 1) * itemHeights[fontIndex]) + targetScroll + (itemHeights[fontIndex] >> 1)) > 112) {
						targetScroll -= itemHeights[fontIndex];
					}
				}
			} else {
				// Without a highlight the selection runs on until the view scrolls one row or the
				// list ends, so each press reveals one row.
				boolean w = true;
				while (w)
				{
					if (selected < itemCount - 1) {
						selected++;
						if ((22 + itemOffsets[fontIndex] + (selected + 1) * itemHeights[fontIndex] + targetScroll + (itemHeights[fontIndex] >> 1)) > 112) {
							targetScroll -= itemHeights[fontIndex];
							w = false;
						}
					} else
						w = false;
				}
			}
		}
		if (WarGameCanvas.upPressed && cooldown == 0) {
			cooldown = repeatDelay;
			if (mode != 2)
			{
				if (selected > 0)
				{
					selected--;
					if (22 + itemOffsets[fontIndex] + ((selected - 1) * itemHeights[fontIndex]) + targetScroll + (itemHeights[fontIndex] >> 1) < 22) {
						targetScroll += itemHeights[fontIndex];
					}
				
				}
			} else {
				boolean w = true;
				while (w) {
					if (selected > 0) {
						selected--;
						if (22 + itemOffsets[fontIndex] + (selected - 1) * itemHeights[fontIndex] + targetScroll + (itemHeights[fontIndex] >> 1) < 22) {
							targetScroll += itemHeights[fontIndex];
							w = false;
						}
					} else {
						w = false;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Each call also advances every streak, so streak speed is per drawn frame.
	 */
	public static void drawBackdrop(Graphics g) {
		// The backdrop that fillBackdrop left in the frame buffer, which a level load swaps.
		if (WarGameCanvas.tileRenderer.frameBuffer != null) WarGameCanvas.tileRenderer.blitFullFrame();
		WarGameCanvas.background.draw();
		g.setClip(0, 21, 128, 128);
		g.setColor(0xccccff);
		for (int i = 0; i < 10; i++)
		{
			switch (streakEdge[i]) {
				case 0:
					// A streak is a segment one speed long trailing its motion; it respawns with a
					// new speed once wholly past the far edge, at speed 6 when x reaches -6 or
					// less.
					g.drawLine(streakX[i], streakY[i], streakX[i] + streakSpeed[i], streakY[i]);
					streakX[i] -= streakSpeed[i];
					if (streakX[i] <= -streakSpeed[i]) {
						streakY[i] = SpriteWorld.randomInt(13) * 10;
						streakX[i] = 128 + SpriteWorld.randomInt(40);

						streakSpeed[i] = 4 + SpriteWorld.randomInt(5);
					}
					break;
				case 1:
					g.drawLine(streakX[i], streakY[i], streakX[i], streakY[i] + streakSpeed[i]);
					streakY[i] -= streakSpeed[i];
					if (streakY[i] <= -streakSpeed[i]) {
						streakX[i] = SpriteWorld.randomInt(13) * 10;
						streakY[i] = 128 + SpriteWorld.randomInt(40);

						streakSpeed[i] = 4 + SpriteWorld.randomInt(5);
					}
					break;
				case 2:
					g.drawLine(streakX[i], streakY[i], streakX[i] - streakSpeed[i], streakY[i]);
					streakX[i] += streakSpeed[i];
					if (streakX[i] > 128 + streakSpeed[i]) {
						streakY[i] = SpriteWorld.randomInt(13) * 10;
						streakX[i] = -SpriteWorld.randomInt(40);

						streakSpeed[i] = 4 + SpriteWorld.randomInt(5);
					}
					break;
				case 3:
					g.drawLine(streakX[i], streakY[i], streakX[i], streakY[i] - streakSpeed[i]);
					streakY[i] += streakSpeed[i];
					if (streakY[i] > 128 + streakSpeed[i]) {
						streakX[i] = SpriteWorld.randomInt(13) * 10;
						streakY[i] = -SpriteWorld.randomInt(40);

						streakSpeed[i] = 4 + SpriteWorld.randomInt(5);
					}
					break;
			}
		}
		g.setClip(0, 0, 128, 128);
	}

	public synchronized void paint(Graphics g) {
		if (busy)
			return;
		busy = true;
		try {
			drawBackdrop(g);

			// Turns the highlight's sparkle arcs 5 degrees per frame.
			angle += 5;
			if (angle >= 360)
				angle -= 360;
			// Slides 4 pixels per frame without overshoot: from 0 toward -15 it goes -4, -8, -12,
			// then -15.
			if (targetScroll > scrollOffset)
			{
				scrollOffset += 4;
				if (targetScroll < scrollOffset) {
					scrollOffset = targetScroll;
				}
			} else if (targetScroll < scrollOffset) {
				scrollOffset -= 4;
				if (targetScroll > scrollOffset) {
					scrollOffset = targetScroll;
				}
			}

			g.setClip(0, 0, 128, 128);
			g.setColor(0xc0c0f0);

			g.setFont(plainFont);
			// Soft-key labels: texts[6] left unless the list is read-only, texts[7] right unless
			// mode is 0.
			if (mode != 2)
				g.drawString(WarGameCanvas.texts[6], 2,
						117,
						0);
			if (mode > 0)
				g.drawString(WarGameCanvas.texts[7],
						103,
						117,
						0);

			g.setColor(0xf0f0f0);
			g.setFont(boldFont);
			g.drawString(items[0], 64, 20 - itemOffsets[0], Graphics.TOP | Graphics.HCENTER);
		
			// The list area spans y 22 to 112, leaving the bottom 16 pixels for the labels.
			g.setClip(0, 22, 128, 128 - 16 - 22);
			g.setFont(fonts[fontIndex]);

			int startY = 22 + itemOffsets[fontIndex] + scrollOffset;
			int visibleTop = 22 - itemOffsets[fontIndex];
			// Row i draws items[i + 1]; rows above visibleTop are skipped but still advance
			// startY, and drawing stops below 112.
			for (int i = 0; i < itemCount && startY <= 112; i++) {
				if (startY > visibleTop) {
					// An ellipse the list's width with four 20-degree arcs, two turning with angle
					// and two against it.
					if (i == selected && mode != 2) {
						g.setColor(0x303070);

						g.fillArc(10, startY, 108, itemOffsets[fontIndex], 0, 360);
						g.setColor(0x8080a0);
						g.drawArc(10, startY, 108, itemOffsets[fontIndex], 0, 360);

						g.setColor(0xeeeeff);
						g.drawArc(10, startY, 108, itemOffsets[fontIndex], angle, 20);
						g.drawArc(10, startY, 108, itemOffsets[fontIndex], angle + 180, 20);
						g.drawArc(10, startY, 108, itemOffsets[fontIndex], -angle + 90, 20);
						g.drawArc(10, startY, 108, itemOffsets[fontIndex], -angle + 270, 20);

						g.setColor(0xc0c0f0);
					} else
					{
						g.setColor(0xc0c0f0);
					}

					if (mode == 2) {
						g.drawString(items[i + 1], 5, startY, Graphics.TOP | Graphics.LEFT);
						if (state == 5) {
							String s = "" + scores[i];
							g.drawString(s, 110 - fonts[fontIndex].stringWidth(s), startY, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						g.drawString(items[i + 1], 64, startY, Graphics.TOP | Graphics.HCENTER);
					}
				
				}
				startY += itemHeights[fontIndex];
			}
		} finally {
			busy = false;
		}
	}
}
