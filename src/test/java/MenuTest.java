/*
 * Drives the main menu screens by keys and checks the list each builds. Selection clamps at the
 * last of six items and returns to the top, high scores pad five names with dots, and Help wraps
 * its text to fit and pages down. Options toggle flags and labels, and loadState on another thread
 * during paint neither breaks nor hangs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The screens of the main menu; each test starts and ends at the main menu. */
public class MenuTest
{
	@Test
	public void upAndDownMoveTheSelectionAndScrollTheListWhileBackStays() throws Exception {
		TitleScreen menu = Game.toMenu();
		// Five presses from item 0 reach the last index, 5, and a sixth press leaves it there.
		for (int i = 0; i < 5; i++) Game.press(Game.DOWN);
		assertEquals(5, menu.selected);
		assertTrue("the list scrolls to the last item", menu.targetScroll < 0);
		Game.press(Game.DOWN);
		assertEquals(5, menu.selected);
		Game.press(Game.F2);
		// Back on the main menu keeps state 0 and the same TitleScreen object.
		assertSame(menu, WarGameCanvas.menu);
		assertEquals(0, menu.state);
		for (int i = 0; i < 5; i++) Game.press(Game.UP);
		assertEquals(0, menu.selected);
		assertEquals(0, menu.targetScroll);
	}

	@Test
	public void highScoresLineUpFiveNamesWithDotsAndBackReturns() throws Exception {
		TitleScreen menu = Game.toMenu();
		Game.press(Game.DOWN);
		Game.press(Game.F1);
		assertEquals(5, menu.state);
		assertEquals("High scores", menu.items[0]);
		assertEquals(5, menu.itemCount);
		for (int i = 1; i <= 5; i++) {
			assertTrue(menu.items[i], menu.items[i].startsWith("GOD...."));
			assertTrue(menu.fonts[0].stringWidth(menu.items[i] + "0") >= 100);
		}
		Game.press(Game.F2);
		assertEquals(0, menu.state);
	}

	@Test
	public void aTextEntryIsWrappedIntoAListThatDownPages() throws Exception {
		TitleScreen menu = Game.toMenu();
		for (int i = 0; i < 3; i++) Game.press(Game.DOWN);
		Game.press(Game.F1);
		assertEquals(2, menu.state);
		assertEquals("Help", menu.items[0]);
		assertEquals(2, menu.mode);
		assertTrue(menu.itemCount > 8);
		StringBuilder all = new StringBuilder();
		for (int i = 1; i <= menu.itemCount; i++) {
			assertTrue(menu.items[i], 5 + menu.fonts[1].stringWidth(menu.items[i]) <= 128); // paint draws it from x 5
			// Joining the trimmed lines with spaces rebuilds the text, so the checks below see
			// that wrapping kept its first and last words.
			all.append(menu.items[i].trim()).append(' ');
		}
		assertTrue(all.toString(), all.toString().startsWith("Arrows or 4 and 6 walk"));
		assertTrue(all.toString(), all.toString().trim().endsWith("end a level."));
		Game.press(Game.DOWN);
		assertTrue(menu.targetScroll < 0);
		Game.press(Game.F2);
		assertEquals(0, menu.state);
	}

	@Test
	public void optionsToggleSoundAndVibrateWithTheirLabels() throws Exception {
		TitleScreen menu = Game.toMenu();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.F1);
		assertEquals(1, menu.state);
		boolean sound = Game.canvas.optionFlags[0], vibrate = Game.canvas.optionFlags[1];
		assertEquals("Sound " + (sound ? "on" : "off"), menu.items[1]);
		Game.press(Game.F1);
		assertEquals(!sound, Game.canvas.optionFlags[0]);
		assertEquals("Sound " + (sound ? "off" : "on"), menu.items[1]);
		Game.press(Game.DOWN);
		Game.press(Game.F1);
		assertEquals(!vibrate, Game.canvas.optionFlags[1]);
		assertEquals("Vibrate " + (vibrate ? "off" : "on"), menu.items[2]);
		Game.press(Game.F2);
		assertEquals(0, menu.state);
	}

	@Test
	public void aMenuLoadWhilePaintingNeitherBreaksThePaintNorLocksTheMenu() throws Exception {
		TitleScreen menu = Game.toMenu();
		Graphics g = Image.createImage(128, 128).getGraphics();
		// Alternates loadState between 1 and 0 twenty times, ending on 20 % 2 = 0, which is why
		// menu state 0 is expected afterwards.
		Thread loads = new Thread(() -> { for (int i = 1; i <= 20; i++) menu.loadState(i % 2); });
		loads.start();
		long end = System.currentTimeMillis() + 20000;
		// The 20-second bound keeps a hung loader from hanging the test; the assert below then
		// reports it.
		while (loads.isAlive() && System.currentTimeMillis() < end) {
			menu.paint(g);
			Thread.sleep(1);
		}
		assertFalse("loadState waits for ever", loads.isAlive());
		assertEquals(0, menu.state);
	}
}
