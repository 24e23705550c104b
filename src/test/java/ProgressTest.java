/*
 * Walking through level 1's door clears it, selects the next level and saves progress in record
 * byte 2. With that progress undone in memory, Continue in the in-game menu brings it back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest
{
	@Test
	public void theDoorClearsTheLevelSavesAndContinueOpensTheMapThere() throws Exception {
		Game.play(1);
		Game.moveTo(SpriteWorld.doorX - 10, SpriteWorld.doorY - 29);
		Game.waitState(8);
		assertTrue(WarGameCanvas.cleared[0]);
		assertEquals(1, WarGameCanvas.selectedLevel);
		assertEquals(1, Game.record()[2] & 0xF);

		// the in-game menu now offers to continue the saved game
		Game.press(Game.F2);
		Game.waitState(1);
		TitleScreen menu = WarGameCanvas.menu;
		assertEquals(4, menu.state);
		assertEquals("Continue", menu.items[2]);
		WarGameCanvas.cleared[0] = false;
		WarGameCanvas.selectedLevel = 0;
		Game.press(Game.DOWN);
		Game.press(Game.F1);
		Game.waitState(8);
		assertTrue(WarGameCanvas.cleared[0]);
		assertEquals(1, WarGameCanvas.selectedLevel);
	}
}
