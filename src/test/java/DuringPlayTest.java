/*
 * On level 1, back or hideNotify opens the in-game menu (menu state 4), and back resumes play. Key
 * 7's upgrades screen moves energy into and out of the selected skill, and key 9 shows the level
 * text again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DuringPlayTest
{
	@Test
	public void backAndHidingOpenTheInGameMenuAndBackResumes() throws Exception {
		// The tests share one running level: playing starts level 1 only when no play is going on.
		Game.playing(1);
		Game.press(Game.F2);
		assertEquals(1, WarGameCanvas.state);
		assertEquals(4, WarGameCanvas.menu.state);
		Game.press(Game.F2);
		assertEquals(0, WarGameCanvas.state);
		Game.canvas.hideNotify();
		Game.waitState(1);
		assertEquals(4, WarGameCanvas.menu.state);
		Game.press(Game.F2);
		assertEquals(0, WarGameCanvas.state);
		int x = SpriteWorld.posX[0];
		Game.press(Game.RIGHT, 500);
		assertTrue("play goes on", SpriteWorld.posX[0] > x);
	}

	@Test
	public void theUpgradesMoveEnergyIntoAndOutOfASkill() throws Exception {
		Game.playing(1);
		SpriteWorld.energy = 300;
		Game.press('7');
		assertEquals(2, WarGameCanvas.state);
		Game.press(Game.DOWN);
		assertEquals(1, WarGameCanvas.selectedSkill);
		int sight = WarGameCanvas.stats[1];
		Game.press(Game.RIGHT, 1000);
		int moved = WarGameCanvas.stats[1] - sight;
		assertTrue(moved > 0);
		assertEquals(300 - moved, SpriteWorld.energy);
		// The radius follows the stat by integer division, for example stats[1] of 95 gives 40 + 3
		// = 43.
		assertEquals(40 + WarGameCanvas.stats[1] / 30, SpriteWorld.sightRadius);
		Game.press(Game.LEFT, 300);
		assertTrue(WarGameCanvas.stats[1] < sight + moved);
		// Whatever leaves the stat goes back to energy, so their sum stays 300 plus the stat's
		// value before the upgrade.
		assertEquals(300 + sight, SpriteWorld.energy + WarGameCanvas.stats[1]);
		Game.press(Game.F2);
		assertEquals(0, WarGameCanvas.state);
	}

	@Test
	public void nineShowsTheLevelTextAgain() throws Exception {
		Game.playing(1);
		Game.press('9');
		assertEquals(3, WarGameCanvas.state);
		assertEquals(25, WarGameCanvas.currentText);
		assertTrue(WarGameCanvas.textLines[0].startsWith("Level 1."));
		Game.press(Game.F2);
		assertEquals(0, WarGameCanvas.state);
	}
}
