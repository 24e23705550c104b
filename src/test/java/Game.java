import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in-process in MicroEmulator's headless runner (record store in memory) and
 * presses keys on the game's canvas. The game keeps its state in statics, so each test class
 * runs in a JVM of its own (see pom.xml).
 */
public class Game
{
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, F1 = -6, F2 = -7;
	static WarGameCanvas canvas;

	interface Check { boolean ok(); }

	static WarGameCanvas start() throws Exception {
		// The MIDlet starts once per JVM; later calls reuse the canvas.
		if (canvas == null) {
			// The system class loader keeps the MIDlet's classes the same ones whose statics the
			// tests read and set.
			Headless.main(new String[] { "--usesystemclassloader", "AlienWarfare" });
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof WarGameCanvas);
			canvas = (WarGameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		return canvas;
	}

	static void waitFor(Check c) throws InterruptedException {
		// 30 seconds at most; the failure message dumps the state most tests wait on.
		long end = System.currentTimeMillis() + 30000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + WarGameCanvas.state + ", player state "
					+ SpriteWorld.state[0] + " at " + SpriteWorld.posX[0] + "," + SpriteWorld.posY[0] + ", lock "
					+ SpriteWorld.alertLevel[1] + ", cooldown " + SpriteWorld.shotCooldown + ", lives " + SpriteWorld.lives);
			Thread.sleep(10);
		}
		// lets the game finish the frame that met the check
		Thread.sleep(30);
	}

	static void waitState(int state) throws InterruptedException {
		waitFor(() -> WarGameCanvas.state == state);
	}

	/** Presses and releases a key, held over a few frames of the game loop. */
	static void press(int key) throws InterruptedException {
		press(key, 150);
	}

	static void press(int key, int ms) throws InterruptedException {
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
		// The pause after release lets the game see it before another key arrives.
		Thread.sleep(300);
	}

	/** Ends the logo with a key press, or comes back to the main menu. */
	static TitleScreen toMenu() throws Exception {
		start();
		// State 4 is the logo, which any key ends.
		if (WarGameCanvas.state == 4) press(DOWN);
		waitFor(() -> WarGameCanvas.state == 1 && WarGameCanvas.menu.state == 0);
		return WarGameCanvas.menu;
	}

	/** New game from the main menu: the intro text, then back to the level map. */
	static void newGame() throws Exception {
		toMenu();
		press(F1);
		waitState(3);
		press(F2);
		waitState(8);
	}

	/** Starts a level from the level map, past its texts, into play. */
	static void play(int level) throws Exception {
		if (WarGameCanvas.state != 8) newGame();
		// Levels count from 1, four to a world: level 12 is world 2, index 3, and level 5 is world
		// 1, index 0.
		WarGameCanvas.world = (level - 1) / 4;
		WarGameCanvas.selectedLevel = (level - 1) % 4;
		press('5');
		// Either the level text (state 3) or state 10 comes first; F2 below passes both.
		waitFor(() -> WarGameCanvas.state == 3 || WarGameCanvas.state == 10);
		// the game sets play (state 0) and then the level text again as the level loads
		do {
			while (WarGameCanvas.state != 0) {
				press(F2);
			}
			// Three ticks show whether the level text came back after play was set.
			ticks(3);
		} while (WarGameCanvas.state != 0);
	}

	/** Plays a level, unless play is already going on. */
	static void playing(int level) throws Exception {
		if (canvas == null || WarGameCanvas.state != 0) play(level);
	}

	/** Puts the player at a world position. */
	static void moveTo(int x, int y) {
		SpriteWorld.posX[0] = (short) x;
		SpriteWorld.posY[0] = (short) y;
		// fixedY holds y with four fractional bits (107 becomes 1712); setting only posY would
		// leave the two apart.
		SpriteWorld.fixedY = y << 4;
	}

	/** Walks through the door of the level, back to the level map. */
	static void leave() throws Exception {
		// Just left of and above the door, where the tests expect it to be entered.
		moveTo(SpriteWorld.doorX - 10, SpriteWorld.doorY - 29);
		waitState(8);
	}

	/** The first enemy slot of a type. */
	static int enemy(int type) {
		for (int i = 1; i <= SpriteWorld.enemyCount; i++) {
			if (SpriteWorld.type[i] == type) return i;
		}
		// Fails the test rather than returning a slot that is not an enemy.
		throw new AssertionError("no enemy of type " + type);
	}

	/** Waits a number of game ticks. */
	static void ticks(int n) throws InterruptedException {
		// A tick is taken as 100 ms.
		Thread.sleep(n * 100L);
	}

	/** Record 1 of the game's record store "AW". */
	static byte[] record() throws Exception {
		// False: the record store must already exist, written by the game.
		RecordStore rs = RecordStore.openRecordStore("AW", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}
}
