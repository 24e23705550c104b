/*
 * On level 1, walking right moves the player and the view, and walking left stops at the wall near
 * x 0. A jump can be repeated in the air at stage 0 but not at stage 2, and down crouches. Paint
 * draws the lives icon, the lives count, health and score at fixed pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Moving on the map of level 1, and the game screen. */
public class PlayTest
{
	@Test
	public void walkingScrollsTheViewAndWallsStopIt() throws Exception {
		Game.playing(1);
		Game.moveTo(24, 107);
		Game.ticks(10);
		int x = SpriteWorld.posX[0], view = TileMapRenderer.pixelX;
		Game.press(Game.RIGHT, 2000);
		assertTrue(SpriteWorld.posX[0] > x + 40);
		assertEquals(0, SpriteWorld.facing);
		assertTrue("the view follows", TileMapRenderer.pixelX > view + 20);
		assertEquals("on the floor", 107, SpriteWorld.posY[0]);
		Game.press(Game.LEFT, 3000);
		assertEquals(1, SpriteWorld.facing);
		x = SpriteWorld.posX[0];
		assertTrue("the left wall", x >= 0 && x < 10);
		Game.press(Game.LEFT, 500);
		assertEquals(x, SpriteWorld.posX[0]);
	}

	@Test
	public void jumpsAJumpInTheAirBelowStageTwoAndCrouches() throws Exception {
		Game.playing(1);
		for (int stage = 0; stage <= 2; stage += 2) {
			SpriteWorld.stage = stage;
			Game.waitFor(() -> SpriteWorld.state[0] == 0);
			Game.press(Game.UP);
			assertEquals(16, SpriteWorld.state[0]);
			// Up is pressed again only once the player has risen above y 90, in the air.
			Game.waitFor(() -> SpriteWorld.posY[0] < 90);
			Game.canvas.keyPressed(Game.UP);
			boolean again = false;
			// Polls every 5 ms while the jump lasts and records whether jumping was set again at
			// any poll.
			while (SpriteWorld.state[0] == 16) {
				again |= SpriteWorld.jumping;
				Thread.sleep(5);
			}
			Game.canvas.keyReleased(Game.UP);
			assertEquals("a second jump at stage " + stage, stage < 2, again);
			assertEquals(107, SpriteWorld.posY[0]);
		}
		Game.ticks(5);
		Game.press(Game.DOWN);
		assertEquals(32, SpriteWorld.state[0]);
		assertEquals(9, SpriteWorld.frame[0]);
		Game.press(Game.UP);
		Game.waitFor(() -> SpriteWorld.state[0] == 0);
	}

	@Test
	public void theGameScreenShowsLivesHealthAndScore() throws Exception {
		Game.playing(1);
		Image screen = Image.createImage(128, 128);
		int[] px = new int[1];
		// Painting repeats until the pixel at (88, 115) is not white, and only then are the fixed
		// pixels compared.
		do {
			Game.canvas.paint(screen.getGraphics());
			screen.getRGB(px, 0, 1, 88, 115, 1, 1);
		} while ((px[0] & 0xffffff) == 0xffffff);
		assertEquals("lives icon", 0x44ff44, px[0] & 0xffffff);
		screen.getRGB(px, 0, 1, 94, 114, 1, 1);
		assertEquals("3 lives", 0xffffff, px[0] & 0xffffff);
		screen.getRGB(px, 0, 1, 43, 122, 1, 1);
		assertEquals("health", 0xff4444, px[0] & 0xffffff);
		screen.getRGB(px, 0, 1, 122, 117, 1, 1);
		assertEquals("score", 0xffffff, px[0] & 0xffffff);
		screen.getRGB(px, 0, 1, 64, 20, 1, 1);
		// The pixel at (64, 20) only has to be something other than white.
		assertNotEquals("the map", 0xffffff, px[0] & 0xffffff);
	}
}
