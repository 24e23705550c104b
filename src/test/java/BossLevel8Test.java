import static org.junit.Assert.*;

import org.junit.Test;

public class BossLevel8Test
{
	@Test
	public void theJumpingBossLandsFiresTurnsAtWallsHealsAndFalls() throws Exception {
		Game.play(8);
		SpriteWorld.lives = 9;
		int w = SpriteWorld.bossSprite.width;
		Game.waitFor(() -> SpriteWorld.subState == 16);
		Game.waitFor(() -> SpriteWorld.subState == 0 && SpriteWorld.phaseTimer < 0);
		// The boss's bottom edge resting at y 136 means it has landed.
		assertEquals("on the floor", 136, SpriteWorld.posY[1] + SpriteWorld.bossSprite.height);
		// landed, it fires shots aimed at the player on its left
		Game.waitFor(() -> {
			if (SpriteWorld.state[0] == 0) Game.moveTo(SpriteWorld.bossX - 60, 107);
			return SpriteWorld.projectileCount > 0 && SpriteWorld.type[50] == 10 && SpriteWorld.offsetX[50] < 0;
		});

		// in the air, moving right next to the right wall (x 296 on), it turns
		Game.waitFor(() -> SpriteWorld.subState == 16);
		// The boss is measured two sprite widths wide, so this puts its right edge at 290, six
		// pixels short of the wall, moving right by 3.
		SpriteWorld.bossX = 296 - 2 * w - 6;
		SpriteWorld.bossDirX = 3;
		int right = 0;
		boolean turned = false;
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			// Sampled every 20 ms for one second, keeping the furthest right edge it reached.
			right = Math.max(right, SpriteWorld.bossX + 2 * w);
			turned |= SpriteWorld.bossDirX < 0;
		}
		assertTrue(turned);
		assertTrue(right <= 300);

		// From 5 the test waits for the boss to heal by one on its own.
		SpriteWorld.health[1] = 5;
		Game.waitFor(() -> SpriteWorld.health[1] == 6);

		SpriteWorld.health[1] = 1;
		BossTest.lockAndFire();
		Game.waitState(8);
		assertEquals(2, WarGameCanvas.world);
	}
}
