/*
 * Plays level 4, where a type 16 boss is active at once. It checks that the boss drops a type 9
 * projectile with offsetY 3 and moves left toward a player at x 20. One shot leaves it at 9
 * health, and the killing shot scores 6 plus 100 and opens world 1 at its first level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossLevel4Test
{
	@Test
	public void theFlyingBossDropsBombsAndFallsToFireOpeningTheNextWorld() throws Exception {
		Game.play(4);
		assertTrue(SpriteWorld.bossActive);
		assertEquals(16, SpriteWorld.type[1]);
		SpriteWorld.lives = 9;
		// it flies toward the player on the left, dropping bombs
		Game.moveTo(20, SpriteWorld.posY[0]);
		int x = SpriteWorld.bossX;
		Game.waitFor(() -> {
			for (int s = 50; s < 50 + SpriteWorld.projectileCount; s++) {
				if (SpriteWorld.type[s] == 9 && SpriteWorld.offsetY[s] == 3) return true;
			}
			return false;
		});
		Game.ticks(10);
		assertTrue(SpriteWorld.bossX < x);

		BossTest.lockAndFire();
		assertEquals(9, SpriteWorld.health[1]);
		int score = SpriteWorld.score;
		SpriteWorld.health[1] = 1;
		BossTest.lockAndFire();
		assertEquals(64, SpriteWorld.state[1]);
		Game.waitState(8);
		assertEquals(score + 6 + 100, SpriteWorld.score);
		assertEquals(1, WarGameCanvas.world);
		assertEquals(0, WarGameCanvas.selectedLevel);
	}
}
