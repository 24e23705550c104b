/*
 * Leaving level 5 by its door without its type 14 collectible leaves the level uncleared. Touching
 * the collectible shows text 37 and marks item 0 as held, and leaving then clears the level,
 * selects the next and sets record byte 1's low bit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CollectibleTest
{
	@Test
	public void levelFiveClearsOnlyWithItsCollectibleWhichIsShownAsHeld() throws Exception {
		Game.play(5);
		Game.leave();
		assertFalse(WarGameCanvas.cleared[0]);
		assertEquals(0, WarGameCanvas.selectedLevel);

		Game.play(5);
		// Pickups fill slots from 100 on, so the last one sits at 100 + count - 1.
		int item = 100 + SpriteWorld.pickupCount - 1;
		assertEquals(14, SpriteWorld.type[item]);
		assertEquals(1, SpriteWorld.state[item]);
		assertFalse(WarGameCanvas.spriteWorld.hasItem(0));
		Game.moveTo(SpriteWorld.posX[item] - 4, 107);
		Game.waitState(3);
		assertEquals(37, WarGameCanvas.currentText);
		assertTrue(SpriteWorld.coinsCollected[1]);
		assertTrue(WarGameCanvas.spriteWorld.hasItem(0));
		assertFalse(WarGameCanvas.spriteWorld.hasItem(1));
		Game.press(Game.F2);
		Game.waitState(0);
		Game.leave();
		assertTrue(WarGameCanvas.cleared[0]);
		assertEquals(1, WarGameCanvas.selectedLevel);
		assertEquals(1, Game.record()[1] & 1);
	}
}
