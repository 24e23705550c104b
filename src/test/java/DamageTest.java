import static org.junit.Assert.*;

import org.junit.Test;

public class DamageTest
{
	@Test
	public void fallingOffCostsEnergyALifeAndAfterTheLastOneTheGameIsOver() throws Exception {
		Game.play(1);
		assertEquals(3, SpriteWorld.lives);
		// over the gap in the floor of level 1
		Game.moveTo(286, 107);
		Game.waitFor(() -> SpriteWorld.energy < 300);
		assertTrue(SpriteWorld.playerHealth < 100);
		// State 64 comes with health at 0.
		Game.waitFor(() -> SpriteWorld.state[0] == 64);
		assertEquals(0, SpriteWorld.playerHealth);
		Game.waitState(8);
		// Dying costs one life and refills energy to 300.
		assertEquals(2, SpriteWorld.lives);
		assertEquals(300, SpriteWorld.energy);

		Game.play(1);
		// With no lives left a fall ends the game (state 7) instead.
		SpriteWorld.lives = 0;
		Game.moveTo(286, 107);
		Game.waitState(7);
		assertEquals("GAME OVER", WarGameCanvas.texts[8]);
		// a score of 0 is not above the fifth: the high scores show directly
		Game.waitState(1);
		assertEquals(5, WarGameCanvas.menu.state);
		Game.press(Game.F2);
		assertEquals(0, WarGameCanvas.menu.state);
	}
}
