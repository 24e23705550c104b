/*
 * Turns sound off, sets the top score to 4321 and chooses Exit from the main menu. The game
 * reaches state 5 and its canvas leaves the display. Record 1 then holds the options, the score
 * (low byte 14, high byte 15) and its name in bytes 18 to 23, and a new canvas reads both back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitSavesTheOptionsAndScoresEndsTheMidletAndTheNextStartReadsThem() throws Exception {
		TitleScreen menu = Game.toMenu();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.F1);
		Game.press(Game.F1);
		assertFalse(Game.canvas.optionFlags[0]);
		Game.press(Game.F2);
		TitleScreen.scores[0] = 4321;
		for (int i = 0; i < 5; i++) Game.press(Game.DOWN);
		assertEquals("Exit", menu.items[menu.selected + 1]);
		Game.press(Game.F1);
		Game.waitState(5);
		Game.waitFor(() -> !(javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet())
				.getCurrent() instanceof WarGameCanvas));
		byte[] saved = Game.record();
		assertEquals(0, saved[0] & 0xF);
		assertEquals(4321, (saved[14] & 0xff) | (saved[15] & 0xff) << 8);
		assertEquals("GOD...", new String(saved, 18, 6));

		TitleScreen.scores[0] = 0;
		WarGameCanvas next = new WarGameCanvas();
		assertFalse(next.optionFlags[0]);
		assertEquals(4321, TitleScreen.scores[0]);
	}
}
