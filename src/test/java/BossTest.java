/** What the boss tests share. */
public class BossTest
{
	/** Stands under the boss, kept alive, until it is locked, then fires once. */
	static void lockAndFire() throws Exception {
		Game.waitFor(() -> {
			SpriteWorld.energy = 300;
			if (SpriteWorld.state[0] == 0) Game.moveTo(SpriteWorld.posX[1], SpriteWorld.posY[0]);
			// An alert level of 0 counts as locked; waiting for no cooldown makes the single press
			// fire.
			return SpriteWorld.alertLevel[1] == 0 && SpriteWorld.shotCooldown == 0;
		});
		Game.press('5');
	}
}
