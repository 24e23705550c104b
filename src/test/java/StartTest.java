import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
	@Test
	public void aKeyEndsTheLogoAndTheMainMenuListsItsItemsWithoutContinue() throws Exception {
		Game.start();
		assertEquals(4, WarGameCanvas.state);
		assertNotNull(WarGameCanvas.titleImage);
		Game.press(Game.DOWN);
		Game.waitState(1);
		TitleScreen menu = WarGameCanvas.menu;
		assertEquals(0, menu.state);
		assertEquals("Alien Warfare", menu.items[0]);
		assertEquals(Arrays.asList("New game", "High scores", "Options", "Help", "About", "Exit"),
				Arrays.asList(menu.items).subList(1, 1 + menu.itemCount));
		assertEquals("Select", WarGameCanvas.texts[6]);
	}
}
