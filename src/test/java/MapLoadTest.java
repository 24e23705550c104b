import static org.junit.Assert.*;

import org.junit.Test;

/** Loading a level's map, without the game running (its renderer keeps statics). */
public class MapLoadTest
{
	@Test
	public void neighbouringColumnsNeverShareAnOverlayPhase() throws Exception {
		TileMapRenderer renderer = new TileMapRenderer();
		// Fifty loads, so a rule that holds only by chance on one load is unlikely to pass.
		for (int load = 0; load < 50; load++) {
			renderer.loadLevel(1);
			for (int i = 1; i < renderer.columnPhase.length; i++) {
				assertNotEquals(renderer.columnPhase[i - 1], renderer.columnPhase[i]);
			}
		}
	}
}
