/*
 * On level 1, an energy restore in slot 100 raises 100 energy to 175. The hazard zones of levels 2
 * and 3 first show their text at no cost, then drain energy except at stage zone index + 1. Level
 * 7's station takes the key item, shows text 39 and lets right choose only collected stages.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PickupTest
{
	@Test
	public void anEnergyRestoreGivesEnergy() throws Exception {
		Game.play(1);
		assertEquals(13, SpriteWorld.type[100]);
		SpriteWorld.energy = 100;
		Game.moveTo(SpriteWorld.posX[100] - 4, 107);
		Game.waitFor(() -> SpriteWorld.pickupCount == 0);
		assertEquals(175, SpriteWorld.energy);
		Game.leave();
	}

	@Test
	public void aHazardZoneUsesItsItemOnceThenHurtsBelowItsStage() throws Exception {
		// Each row gives the level, the zone's index into hitboxes and its text; zone 0 is checked
		// against the shield item and zone 1 against the extra life item.
		int[][] zones = { { 2, 0, 40 }, { 3, 1, 41 } };
		for (int[] z : zones) {
			Game.play(z[0]);
			short[] box = SpriteWorld.hitboxes[z[1]][0];
			SpriteWorld.energy = 300;
			Game.moveTo(box[0], 107);
			Game.waitState(3);
			assertEquals(z[2], WarGameCanvas.currentText);
			assertFalse(z[1] == 0 ? SpriteWorld.hasShieldItem : SpriteWorld.hasExtraLifeItem);
			assertEquals(300, SpriteWorld.energy);
			Game.press(Game.F2);
			Game.waitFor(() -> SpriteWorld.energy < 290);
			// Zone 0 is checked at stage 1 and zone 1 at stage 2; stage is reset to 0 before
			// leaving.
			SpriteWorld.stage = z[1] + 1;
			int energy = SpriteWorld.energy;
			Game.ticks(5);
			assertEquals("safe at stage " + (z[1] + 1), energy, SpriteWorld.energy);
			SpriteWorld.stage = 0;
			Game.leave();
		}
	}

	@Test
	public void theStationTakesTheKeyThenChoosesACollectedStage() throws Exception {
		Game.play(7);
		int station = 100 + SpriteWorld.pickupCount - 1;
		assertEquals(15, SpriteWorld.type[station]);
		assertTrue(SpriteWorld.hasKeyItem);
		Game.moveTo(SpriteWorld.posX[station], 107);
		Game.waitState(3);
		assertEquals(39, WarGameCanvas.currentText);
		assertFalse(SpriteWorld.hasKeyItem);
		Game.press(Game.F2);
		Game.waitFor(() -> SpriteWorld.atStation);
		SpriteWorld.coinsCollected[1] = true;
		Game.press('9');
		assertEquals(3, WarGameCanvas.state);
		assertTrue(SpriteWorld.atStation);
		Game.press(Game.RIGHT);
		assertEquals(1, SpriteWorld.stage);
		Game.press(Game.RIGHT);
		assertEquals("stage 2 is not collected", 1, SpriteWorld.stage);
		Game.press(Game.F2);
		assertEquals(0, WarGameCanvas.state);
		assertEquals(1 * SpriteWorld.sprites[0].paletteEntries, SpriteWorld.sprites[0].paletteBase);
		SpriteWorld.stage = 0;
		Game.leave();
	}
}
