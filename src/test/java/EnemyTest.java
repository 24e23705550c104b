/*
 * For each listed level, each enemy type must move (position or frame) and fire its projectile
 * types within 12 seconds while the player stands 50 pixels to its right. A locked type 1 enemy
 * loses health to fire, and once stats[2] is 600 one shot destroys it, scores 6 and leaves an
 * energy drop. Touching a type 4 enemy destroys it, scores 8 and costs energy.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest
{
	/** Levels and the enemy types in them. */
	static final int[][] LEVELS = { { 1, 1, 2 }, { 2, 5, 7 }, { 3, 3, 4 }, { 5, 6 }, { 6, 8 } };
	/** The projectile types each enemy type fires; type 4 fires none. */
	static final int[][] SHOTS = { {}, { 10 }, { 11 }, { 10 }, {}, { 9 }, { 10 }, { 9, 11 }, { 10 } };

	@Test
	public void eachTypeMovesAndFiresByItsRules() throws Exception {
		for (int[] level : LEVELS) {
			Game.play(level[0]);
			for (int k = 1; k < level.length; k++) {
				int type = level[k], i = Game.enemy(type);
				SpriteWorld.lives = 9;
				SpriteWorld.energy = 300;
				// stand on the floor to the right of it, in view
				Game.moveTo(SpriteWorld.posX[i] + 50, 107);
				int x = SpriteWorld.posX[i], y = SpriteWorld.posY[i], frame = SpriteWorld.frame[i];
				// A type with an empty SHOTS row, such as 4, counts as fired from the start, so
				// only its movement is awaited.
				boolean moved = false, fired = SHOTS[type].length == 0;
				for (long end = System.currentTimeMillis() + 12000; !(moved && fired) && System.currentTimeMillis() < end; ) {
					Thread.sleep(20);
					moved |= SpriteWorld.posX[i] != x || SpriteWorld.posY[i] != y || SpriteWorld.frame[i] != frame;
					// Projectiles fill slots from 50 on; a shot counts only while its state is not
					// 64.
					for (int s = 50; s < 50 + SpriteWorld.projectileCount; s++) {
						for (int t : SHOTS[type]) fired |= SpriteWorld.type[s] == t && SpriteWorld.state[s] != 64;
					}
				}
				assertTrue("type " + type + " moves", moved);
				assertTrue("type " + type + " fires", fired);
			}
			Game.leave();
		}
	}

	@Test
	public void aLockedEnemyIsHurtByFireExplodesScoresAndLeavesEnergy() throws Exception {
		Game.play(1);
		int i = Game.enemy(1), score = SpriteWorld.score;
		// the level's energy restore is taken first, so that the player, wherever the enemy
		// has walked, meets only the drop
		Game.moveTo(SpriteWorld.posX[100] - 4, 107);
		Game.waitFor(() -> SpriteWorld.pickupCount == 0);
		Game.moveTo(SpriteWorld.posX[i] - 5, 107);
		Game.waitFor(() -> SpriteWorld.alertLevel[i] == 0);
		assertEquals(1, SpriteWorld.alertCount);
		assertEquals(3, SpriteWorld.health[i]);
		Game.canvas.keyPressed('5');
		Game.waitFor(() -> SpriteWorld.health[i] == 2);
		// Just after the hit the cooldown is at or one below its maximum, which allows for one
		// tick having passed.
		assertEquals(SpriteWorld.cooldownMax, SpriteWorld.shotCooldown, 1);
		Game.canvas.keyReleased('5');

		WarGameCanvas.stats[2] = 600;
		Game.canvas.updateStats();
		Game.waitFor(() -> SpriteWorld.shotCooldown == 0);
		Game.moveTo(SpriteWorld.posX[i] - 5, 107);
		Game.waitFor(() -> SpriteWorld.alertLevel[i] == 0);
		// Energy is set to 200 so that the drop's gain is measured from a known value.
		SpriteWorld.energy = 200;
		Game.press('5');
		assertEquals(64, SpriteWorld.state[i]);
		assertEquals(score + 6, SpriteWorld.score);
		Game.waitFor(() -> SpriteWorld.enemyCount == 1);
		assertEquals(12, SpriteWorld.type[100]);
		Game.waitFor(() -> SpriteWorld.pickupCount == 0);
		assertEquals("the energy drop reached the player", 200 + 3 * 6, SpriteWorld.energy);
		Game.leave();
	}

	@Test
	public void touchingTypeFourDestroysItAndHurts() throws Exception {
		Game.play(3);
		int i = Game.enemy(4), score = SpriteWorld.score;
		SpriteWorld.energy = 300;
		Game.moveTo(SpriteWorld.posX[i], SpriteWorld.posY[i]);
		Game.waitFor(() -> SpriteWorld.state[i] == 64);
		assertEquals(score + 8, SpriteWorld.score);
		// The cost is 450 / 20 = 22 by integer division, leaving 278.
		assertEquals(300 - 450 / 20, SpriteWorld.energy);
		Game.leave();
	}
}
