/*
 * The game starts on the logo (state 4) with its title image, and a key opens the main menu's six
 * items without Continue. A sprite read from a stream that gives one byte per read still gets its
 * frame offsets.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
	@Test
	public void aKeyEndsTheLogoAndTheMainMenuListsItsItemsWithoutContinue() throws Exception {
		Game.start();
		assertEquals(4, WarGameCanvas.state);
		assertNotNull(WarGameCanvas.titleImage);
		Game.press(Game.DOWN);
		Game.waitState(1);
		TitleScreen menu = WarGameCanvas.menu;
		assertEquals(0, menu.state);
		assertEquals("Alien Warfare", menu.items[0]);
		assertEquals(Arrays.asList("New game", "High scores", "Options", "Help", "About", "Exit"),
				Arrays.asList(menu.items).subList(1, 1 + menu.itemCount));
		assertEquals("Select", WarGameCanvas.texts[6]);
	}

	@Test
	public void aSpriteReadOneByteAtATimeKeepsItsFrameOffsets() {
		byte[] data = { 24, 0x02, 0, 2, 2, 0, 1, 0, 2, 2, 1, 1, 3, 4, 5, 6, 0, 0, 1, 0, 0x11, 1, 0x22, 2, 2, 0, 0x10, 0x01 };
		Sprite s = new Sprite(new ByteArrayInputStream(data) {
			// Caps each bulk read at one byte, since a stream may return fewer bytes than asked
			// for.
			public int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 1)); }
		});
		assertArrayEquals(new byte[] { 3, 4 }, s.offsetX);
		assertArrayEquals(new byte[] { 5, 6 }, s.offsetY);
	}
}
