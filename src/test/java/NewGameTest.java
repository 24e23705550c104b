/*
 * A new game shows intro text 24 in lines at most 100 pixels wide that scroll down and back. On
 * the level map, right and left choose among the first three levels, and the fourth opens only
 * once those three are cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void theIntroScrollsThenTheLevelMapChoosesAmongTheOpenLevels() throws Exception {
		Game.toMenu();
		Game.press(Game.F1);
		Game.waitState(3);
		assertEquals(24, WarGameCanvas.currentText);
		assertTrue(WarGameCanvas.textLines[0].startsWith("Aliens have"));
		assertTrue(WarGameCanvas.lineCount > 4);
		for (int i = 0; i < WarGameCanvas.lineCount; i++) {
			assertTrue(WarGameCanvas.font.stringWidth(WarGameCanvas.textLines[i].trim()) <= 100);
		}
		Game.press(Game.DOWN);
		assertTrue(WarGameCanvas.lineOffset > 0);
		// Holding up for a second scrolls back past the top, and the offset stops at 0.
		Game.press(Game.UP, 1000);
		assertEquals(0, WarGameCanvas.lineOffset);

		Game.press(Game.F2);
		Game.waitState(8);
		TileMapRenderer map = WarGameCanvas.tileRenderer;
		assertEquals(128, TileMapRenderer.viewportStride);
		assertEquals(0x134, map.frameBuffer[0] & 0xFFF);
		assertEquals(0, WarGameCanvas.selectedLevel);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(2, WarGameCanvas.selectedLevel);
		Game.press(Game.RIGHT);
		assertEquals("the fourth level waits for the other three", 2, WarGameCanvas.selectedLevel);
		Game.press(Game.LEFT);
		assertEquals(1, WarGameCanvas.selectedLevel);
		WarGameCanvas.cleared[0] = WarGameCanvas.cleared[1] = WarGameCanvas.cleared[2] = true;
		Game.press(Game.RIGHT);
		assertEquals(3, WarGameCanvas.selectedLevel);
	}
}
