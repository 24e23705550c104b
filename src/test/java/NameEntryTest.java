/*
 * Losing the last life on level 1 with a score of 1234 opens name entry (state 9). Key 4 twice
 * gives 'H', 2 gives 'a', back clears it to 65535 and 3 gives 'd'. F1 then saves the name, padded
 * with dots, as the top score in memory and in record 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest
{
	@Test
	public void aHighScoreAsksForANameTypedWithTheDigitKeysAndSavesIt() throws Exception {
		Game.play(1);
		SpriteWorld.lives = 0;
		SpriteWorld.score = 1234;
		Game.moveTo(286, 107);
		Game.waitState(9);
		Game.press('4');
		Game.press('4');
		assertEquals('H', WarGameCanvas.nameChars[0]);
		Game.waitFor(() -> WarGameCanvas.nameCursor == 1);
		Game.press('2');
		assertEquals('a', WarGameCanvas.nameChars[1]);
		Game.press(Game.F2);
		assertEquals((char) 65535, WarGameCanvas.nameChars[1]);
		Game.press('3');
		char c = WarGameCanvas.nameChars[1];
		assertEquals('d', c);
		Game.press(Game.F1);
		Game.waitState(1);
		assertEquals(5, WarGameCanvas.menu.state);
		assertEquals(1234, TitleScreen.scores[0]);
		assertEquals("H" + c + "....", TitleScreen.scoreNames[0]);
		assertEquals("GOD...", TitleScreen.scoreNames[1]);
		byte[] saved = Game.record();
		assertEquals(1234, (saved[14] & 0xff) | (saved[15] & 0xff) << 8);
		assertEquals("H" + c + "....", new String(saved, 18, 6));
	}
}
