/*
 * Plays level 12 against a boss that starts as four type 8 enemies. While it is split, one lock
 * leaves its health at 20. Raising stats[0] to 600 on the upgrades screen allows four locks, and a
 * shot with all four hurts every part alike. Forcing the phase timer past 100 merges it into one
 * type 16 enemy that a single lock hurts; its defeat shows text 42 and, after back, state 9.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossLevel12Test
{
	/** Keeps the player, alive, among the parts that keep around it. */
	static boolean near(boolean done) {
		SpriteWorld.energy = 300;
		if (SpriteWorld.state[0] == 0) Game.moveTo(SpriteWorld.posX[1], 107);
		return done;
	}

	@Test
	public void theSplitBossIsHurtOnlyWithFourLocksAndItsDefeatEndsTheGame() throws Exception {
		Game.play(12);
		SpriteWorld.lives = 9;
		Game.waitFor(() -> SpriteWorld.enemyCount == 4);
		for (int i = 1; i <= 4; i++) assertEquals(8, SpriteWorld.type[i]);
		assertEquals(20, SpriteWorld.health[1]);
		// one lock is not enough while it is split
		WarGameCanvas.stats[1] = 600;
		Game.canvas.updateStats();
		Game.waitFor(() -> near(SpriteWorld.alertCount == 1));
		Game.press('5');
		assertEquals(20, SpriteWorld.health[1]);

		// four locks, through the upgrades screen
		WarGameCanvas.stats[0] = 550;
		SpriteWorld.energy = 300;
		Game.press('7');
		Game.press(Game.RIGHT, 1000);
		assertEquals(600, WarGameCanvas.stats[0]);
		Game.press(Game.F2);
		assertEquals(4, SpriteWorld.maxAlerts);
		SpriteWorld.energy = 300;
		Game.waitFor(() -> {
			near(false);
			// Fire is held only on polls with four locks and no cooldown, so the shot that lands
			// carries all four locks.
			if (SpriteWorld.alertCount == 4 && SpriteWorld.shotCooldown == 0) Game.canvas.keyPressed('5');
			else Game.canvas.keyReleased('5');
			return SpriteWorld.health[1] < 20;
		});
		Game.canvas.keyReleased('5');
		Game.ticks(1);
		for (int i = 2; i <= 4; i++) assertEquals(SpriteWorld.health[1], SpriteWorld.health[i]);

		// whole again, it is hurt like the others
		SpriteWorld.phaseTimer = 101;
		Game.waitFor(() -> SpriteWorld.enemyCount == 1 && SpriteWorld.type[1] == 16);
		int health = SpriteWorld.health[1];
		BossTest.lockAndFire();
		assertTrue(SpriteWorld.health[1] < health);
		SpriteWorld.health[1] = 1;
		BossTest.lockAndFire();
		Game.waitFor(() -> WarGameCanvas.state == 3 && WarGameCanvas.currentText == 42);
		Game.press(Game.F2);
		Game.waitState(9);
	}
}
