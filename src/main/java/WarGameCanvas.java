import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class WarGameCanvas extends FullCanvas
	implements Runnable, SoundListener {
	
	//the sound state: 0 = playing; 1 = ready
	private volatile int soundState = Sound.SOUND_STOPPED;

	//the sound play object
	private Sound sound = null;
	
	//the priority of the playing sound
	private volatile int soundPriority = 0;
	
	//the number of sounds
	final static int soundCount = 4;

	static byte[][] soundData = new byte[soundCount][];

	//the sound data pieces length
	int[] soundSizes = { 229, 110, 75, 54 };

	//sound priority byte
	//a sound only plays when its priority is at least the one of the playing sound
	byte[] soundPriorities = new byte[] { 1, 4, 3, 2 };
	
	//reference
	public static AlienWarfare midlet;
	
	//the tile renderer
	public static TileMapRenderer tileRenderer;

	//the game world
	public static SpriteWorld spriteWorld;

	//the graphics objects
	public static DirectGraphics directGraphics;
	
	//the graphics
	public static Graphics graphics;

	//the menu screen
	public static TitleScreen menu;

	//the canvas state
	public static int state = 0;

	//the transition / counter start & end timer
	public static int timer = 0;

	//the state to return to, e.g. after a text screen
	public static int returnState = 0;

	//the current level
	public static int level = 1;

	//the on /off switch for the music and vibrate option
	boolean[] optionFlags = new boolean[] { true, false, false };

	//the key pressed flags
	static boolean leftPressed = false;
	static boolean rightPressed = false;
	static boolean upPressed = false;
	static boolean downPressed = false;
	static boolean backPressed = false;
	static boolean confirmPressed = false;
	static boolean selectPressed = false;
	static boolean upgradesPressed = false;
	static boolean repeatTextPressed = false;

	//the selected skill row on the upgrades screen
	static int selectedSkill = 0;

	//the skill points
	static int[] stats = new int[] { 25, 5, 2 };

	//the sight digit of the status bar and the gauge step, derived from the skill points
	static int sightLevel;
	static int gaugeStep;

	//the sprite images
	public static Sprite background = null;
	public static Sprite iconSprites = null;
	public static Sprite digitSprites = null;
	public static Sprite barSprites = null;
	public static Sprite alienSprites = null;
	public static Sprite controlSprites = null;

	//the title image
	public static Image titleImage = null;
	
	//the current script text
	public static int currentText = -1;
	
	//the wrapped text lines
	public static String[] textLines = new String[100];
	
	//the text line count and scroll offset
	public static int lineCount = 0;
	public static int lineOffset = 0;
	public static Font font = Font.getFont(
		Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	//the level completed state
	public static boolean[] cleared = new boolean[] { false, false, false, false };
	
	//the bonus completed level state
	public static boolean[] bonusDone = new boolean[] { false, false, false };
	
	//the select level in the world 0 - 3
	public static int selectedLevel = 0;
	
	//the current world
	public static int world = 0;
	
	//the level select menu map cross coordinates
	public static int[] levelX = new int[] {15, 22, 40, 40, 54, 75, 68, 60, 111, 99, 112, 91};
	public static int[] levelY = new int[] {72, 92, 96, 76, 68, 75, 92, 113, 74, 92, 116, 112};

	//the loaded texts
	public static String[] texts = new String[] {  };

	//from the main menu or to proceed to the next level
	public static boolean fromMenu = false;
	
	//play bonus level variable
	public static boolean bonusMode = false;

	//keymap logic
	public static int lastKey = -1;
	public static int charIndex = 0;
	
	//enter name buffer
	public static char[] nameChars = new char[7];
	public static int nameCursor = 0;

	int[] keyCycles = new int[] {3,3,3,3,3,4,3,4};
	
	int bonusCount = 0;
	
	//already painting indicator
	public static boolean painting = false;
	
	//circle radius size
	int circleRadius = 0;
	int circleStep = 1;

	/**
	 * Loading order follows the resource file "/r": the world data, then the four sound blocks of
	 * fixed size, then the six sprites. Reordering either side desynchronises the stream.
	 */
	public WarGameCanvas() {
		try {
			//music / vibrate
			optionFlags[1] = true;
			//sets the keylights to 100%
			DeviceControl.setLights(0, 100);
			SpriteWorld.canvas = this;
			//load all the title texts
			loadTexts(-1, -1);
			System.gc();
			//starts the canvas state
			state = 4;
			//starts the transition timer
			timer = 100;
			//loads the title image
			titleImage = Image.createImage("/t");
			//opens the shared resource file
			InputStream input = getClass().getResourceAsStream("/r");
			//loads the game world resources
			spriteWorld = new SpriteWorld(input);
			//load sounds
			for (int s = 0; s < soundCount; s++) {
				soundData[s] = new byte[soundSizes[s]];
				// The sound sizes must match the bytes stored in "/r", since each read picks up
				// where the previous one ended.
				new DataInputStream(input).readFully(soundData[s]);
			}
			//loads the sprite images
			background = new Sprite(input);
			iconSprites = new Sprite(input);
			digitSprites = new Sprite(input);
			barSprites = new Sprite(input);
			alienSprites = new Sprite(input);
			controlSprites = new Sprite(input);
			input.close();
			input = null;
			System.gc();
			//loads the first sound data
			sound = new Sound(soundData[0], Sound.FORMAT_TONE);
			sound.setSoundListener(this);
			//sets the sound priority
			soundPriority = 0;
			//starts the main menu
			menu = new TitleScreen(this);
			menu.loadState(0);
			//loads the options and high scores
			loadOrSaveRecord(true, true);
			System.gc();
		}
		catch (Exception ex) {
		}
	}


	//pauses the game when the canvas is hidden
	protected void hideNotify() {
		if(state == 0) {
			//reset all key flags
			leftPressed = false;
			rightPressed = false;
			upPressed = false;
			downPressed = false;
			backPressed = false;
			confirmPressed = false;
			selectPressed = false;
			repeatTextPressed = false;
			upgradesPressed = false;
			tileRenderer.fillBackdrop(false);
			state = 1;
			//opens the menu
			menu = new TitleScreen(this);
			menu.loadState(4);
			backPressed = false;
		}
	}

	protected void showNotify() {}

	/**
	 * Reads the text table from "sr.ini". Indexes below 24 and the ones kept in the condition
	 * below stay loaded; any other index at 24 or above survives only as regularText or
	 * cachedText, which keeps the heap small.
	 */
	private void loadTexts(int regularText, int cachedText) {
		try {
			DataInputStream input = new DataInputStream(
				getClass().getResourceAsStream("sr.ini"));
			//check the version
			input.readInt();
			//the name string
			String name = input.readUTF();
			//the offset of the text table
			int tableOffset = input.readInt();
			//skip to the text table, minus the bytes already read
			input.skipBytes(tableOffset - (4 + (4 + name.length() + 2)));
			//read the resource count
			int resourceCount = input.readInt();
			int index = 0;
			//get the most largest index and resize the texts array
			int maxIndex = input.readInt();
			// The array only grows and never shrinks, so indexes loaded earlier keep their slots.
			if(maxIndex > texts.length - 1) {
				//increase the texts array to accept the new texts
				String[] temp = texts;
				//resize the array to the next index
				texts = new String[maxIndex + 1];
				System.arraycopy(temp, 0, texts, 0,	temp.length);
			}
			for(int r = 0; r < resourceCount; r++) {
				index = input.readInt();
				//copy the string from the resource file to the texts
				texts[index] = input.readUTF();
				//drop the level texts that are not requested
				if((index >= 24) && (index != regularText) &&
				   (index < 37 || index > 41) && (index != 52) &&
				   (index != cachedText)) {
					texts[index] = null;
					//a sign to prevent an OutOfMemoryError
					System.gc();
				}
			}
			input.close();
			input = null;
			System.gc();
		}
		catch(Exception ex) {
		}
	}
	
	/**
	 * Splits a text into lines up to 100 pixels wide in the small monospace font; a '/' forces a
	 * line break. The full string is released afterwards, so the same index must be reloaded
	 * before it is wrapped again.
	 */
	void wrapText(int text) {
		lineOffset = 0;
		System.gc();
		//skip it when it's already loaded
		if(currentText == text) {
			return;
		}
		//reload the text script
		if(texts[text] == null) {
			loadTexts(text, (bonusMode ? 43 + bonusCount : -1));
			// In bonus mode the bonus text at 43 + bonusCount is the one wrapped, in place of the
			// requested index.
			if(bonusMode) text = bonusCount + 43;
		}
		currentText = text;
		
		//empty all current text lines
		for(int l = 0; l < textLines.length; l++) {
			textLines[l] = null;
		}
		System.gc();
		//the current word
		String currentWord = "";
		//the current line
		String currentLine = "";
		//line counter
		lineCount = 0;

		// A word is placed only once a space or slash follows it; the letters still pending after
		// the loop are placed below.
		for(int i = 0; i < texts[text].length();) {
			//loop through the entire sentence
			char v = texts[text].charAt(i++);
			if(v != '/') {
				//add the letter to the end of the word
				currentWord += v;
			}
			if(v == ' ' || v == '/') {
				//test the word + line width
				if(font.stringWidth(currentWord) + font.stringWidth(currentLine) > 100) {
					textLines[lineCount] = currentLine;
					lineCount++;
					currentLine = currentWord;
					currentWord = "";
				}
				else {
					//add the word to the line
					currentLine += currentWord;
					currentWord = "";
				}
			}
			//a slash ends the line
			if(v == '/') {
				// textLines holds 100 entries, so a text that wraps into more than 100 lines
				// overflows it.
				textLines[lineCount] = currentLine;
				lineCount++;
				currentLine = "";
			}
		}
		//test the word + line width
		if(font.stringWidth(currentWord) + font.stringWidth(currentLine) > 100) {
			//add the current line
			textLines[lineCount] = currentLine;
			lineCount++;
			//add the last word as final line
			currentLine = currentWord;
			currentWord = "";
		}
		else {
			//add the last word to the last line
			currentLine += currentWord;
		}
		//add the final line of text
		textLines[lineCount] = currentLine;
		lineCount += 1;
		//the full text string
		texts[text] = null;
		System.gc();
	}

	//starts the canvas thread
	public void startGame() {
		Thread main = new Thread(this);
		main.start();
		System.gc();
		//starts the intro music
		playSound(0);
		//remove the intro music
		soundData[0] = null;
		System.gc();
	}

	//enters the name for a new high score or shows the high scores
	public void checkHighScore() {
		if(SpriteWorld.score > TitleScreen.scores[4]) {
			//empty the tile renderer screen
			tileRenderer.fillBackdrop(false);
			//clears the name buffer
			for(int c = 0; c < 7; c++) {
				nameChars[c] = (char)65535;
			}
			state = 9;
			nameCursor = 0;
			timer = 0;
		}
		else {
			//empty the tile renderer screen
			tileRenderer.fillBackdrop(false);
			//select the main menu highscores
			menu = new TitleScreen(this);
			menu.mode = 0;
			//load the highscores mode screen
			menu.loadState(5);
			menu.previousState = 0;
			//proceed to the next screen
			state = 1;
		}
	}
	
	public void onTransition(int mode) {
		//plays the end transition
		if(mode == 7) {
			playSound(1);
			state = mode;
			//set the return / end timer to default value
			timer = 100;
		}
		//shows the closing text
		else {
			state = 6;
			enterScreen(42, true, false);
		}
	}
	
	/**
	 * Adds 25 once health (energy / 3) is above 25, then a sixth of the skill point sum, capped at
	 * 100. For example, with stats 60, 60, 60 and full energy: 25 + 180 / 6 = 55.
	 */
	public static int calcSkill() {
		int extraHp = 0;
		//test the maximum level of health
		if((SpriteWorld.energy / 3) > 25)
			extraHp = 25;
		//add a sixth of the total skill points
		int progress = extraHp + ((stats[0] + stats[1] + stats[2]) / 6);
		if(progress > 100)
			progress = 100;
		return progress;
	}


	public void addEnergy(int energy) {
		SpriteWorld.energy += energy;
 		if(SpriteWorld.energy > 300)
	 		SpriteWorld.energy = 300;
		updateStats();
	}
	
	public void useEnergy(int energy) {
		SpriteWorld.energy -= energy;
		if(SpriteWorld.energy < 0)
			SpriteWorld.energy = 0;
		updateStats();
	}

	/**
	 * Derives the in-game values from the skill points. For example, stats[0] = 200 gives (199 /
	 * 199) + 1 = 2 alerts, and stats[1] = 300 gives sight 40 + 10 = 50.
	 */
	public void updateStats() {
		SpriteWorld.maxAlerts = ((stats[0] - 1) / 199) + 1;
		SpriteWorld.sightRadius = (stats[1] / 30) + 40;
		SpriteWorld.fireDamage = ((stats[2] - 1) / 199) + 1;
		SpriteWorld.cooldownMax = 30;
		SpriteWorld.playerHealth = SpriteWorld.energy / 3;
		// Any energy left keeps at least 1 health, so energy 1 or 2 does not count as dead.
		if(SpriteWorld.energy > 0 && SpriteWorld.playerHealth == 0) {
			SpriteWorld.playerHealth = 1;
		}
		sightLevel = stats[1] / 10;
		if(sightLevel < 1) sightLevel = 1;
		if(sightLevel > 9) sightLevel = 9;
		// A higher damage stat lowers the step, clamped to 1-9. For example, stats[2] = 35 gives
		// 65 / 10 = 6.
		gaugeStep = (100 - stats[2]) / 10;
		if(gaugeStep < 1) gaugeStep = 1;
		if(gaugeStep > 9) gaugeStep = 9;
	}

	/**
	 * The text is only rewrapped when leaving bonus mode or when not already in it, so a bonus
	 * screen keeps the lines from the first call.
	 */
	public void enterScreen(int scriptRef, boolean fromMainMenu, boolean isInBonusMode) {
		fromMenu = fromMainMenu;
		if(!bonusMode || (!isInBonusMode && bonusMode)) {
			bonusMode = isInBonusMode;
			wrapText(scriptRef);
		}
		bonusMode = isInBonusMode;
		tileRenderer.fillBackdrop(false);
		//sets the return state
		returnState = state;
		timer = 0;
		if(isInBonusMode) {
			//shows the bonus text screen
			state = 10;
		}
		else {
			//shows the text screen
			state = 3;
		}
	}

	//the canvas main thread
	public void run() {
		while (state != 5) {
			try {
				//delay before the next frame
				int delay = 100;
				//frame rate counter
				long time = System.currentTimeMillis();
				//test on current game state
				switch (state) {
					//the main menu loop
					case 1:
						int result = menu.update();
						if(result == 0) {
							break;
						}
						if(result == 999) {
							//sets the exit flag to true
							state = 5;
							//saves the options and high scores
							loadOrSaveRecord(false, true);
							//exits the game
							AlienWarfare.exitGame();
							break;
						}
						//returns to the previous screen
						if(result == 11) {
							state = returnState;
							if(state == 0) {
								//restores the previous viewpoint
								tileRenderer.setOrigin(tileRenderer.prevOriginX, tileRenderer.prevOriginY);
							} else {
								tileRenderer.drawLevelMap();
							}
							//frees the main menu handles
							menu = null;
							System.gc();
							break;
						}
						//the continue game menu option
						if(result == 20) {
							tileRenderer.releaseBuffers();
							//loads the saved progress
							boolean loaded = loadOrSaveRecord(true, false);
							//continue only when there is saved progress
							if(loaded && ((world != 0) || cleared[0] || cleared[1] || cleared[2])) {
								//removes the previous level tekst script
								loadTexts(-1, -1);
								updateStats();
								tileRenderer.drawLevelMap();
								//shows the level map
								state = 8;
								//frees the main menu handles
								menu = null;
								System.gc();
								break;
							}
						}
						else {
							//the new game main menu option
							if(result != 10) {
								break;
							}
						}
						//clears bonus level states
						bonusCount = 0;
						bonusDone[0] = bonusDone[1] = bonusDone[2] = false;
						tileRenderer.releaseBuffers();
						//removes the previous level tekst script
						loadTexts(-1, -1);
						System.gc();
						SpriteWorld.hasKeyItem = true;
						SpriteWorld.hasShieldItem = true;
						SpriteWorld.hasExtraLifeItem = true;
						level = 1;
						selectedLevel = 0;
						world = 0;
						//clears all level cleared states
						for(int l = 0; l < 4; l++) {
							cleared[l] = false;
						}
						SpriteWorld.coinsCollected[1] = false;
						SpriteWorld.coinsCollected[2] = false;
						//set the default stage
						SpriteWorld.stage = 0;
						//sets the default stats
						stats[0] = stats[1] = stats[2] = 0;
						//sets the default health energy
						SpriteWorld.energy = 300;
						updateStats();
						SpriteWorld.lives = 3;
						SpriteWorld.score = 0;
						//shows the level map after the intro text
						state = 8;
						enterScreen(24, true, false);
						//frees the main menu handles
						menu = null;
						System.gc();
						break;
					//the game loop
					case 0:
						timer++;
						//opens the menu
						if (backPressed) {
							//empty the tile renderer screen
							tileRenderer.fillBackdrop(false);
							state = 1;
							returnState = 0;
							menu = new TitleScreen(this);
							menu.loadState(4);
							backPressed = false;
							continue;
						}
						//opens the upgrades screen
						if (upgradesPressed) {
							tileRenderer.fillBackdrop(true);
							state = 2;
							upgradesPressed = false;
							continue;
						}
						//shows the current text again
						if (repeatTextPressed) {
							enterScreen(currentText, false, false);
							repeatTextPressed = false;
							continue;
						}
						//updates the game world
						spriteWorld.updateGame();
						break;
					//the text screen
					case 3:
					case 10:
						timer++;
						if (selectPressed && !fromMenu && state != 10) {
							confirmPressed = false;
							selectPressed = false;
							tileRenderer.drawLevelMap();
							//shows the level map
							state = 8;
							timer = 5;
							continue;
						}
						//leaves the text screen
						if(backPressed) {
							backPressed = false;
							if(state == 10) {
								state = 0;
								enterScreen(level + 24, true, false);
								continue;
							}
							//applies the selected stage
							if(SpriteWorld.atStation) {
								SpriteWorld.sprites[0].setPalette(SpriteWorld.stage);
							}
							state = returnState;
							switch(state) {
								//continue game
								case 0:
									//restores the previous viewpoint
									tileRenderer.setOrigin(tileRenderer.prevOriginX, tileRenderer.prevOriginY);
									break;
								//level map
								case 8:
									tileRenderer.drawLevelMap();
									break;
								default:
									//empty the tile renderer screen
									tileRenderer.fillBackdrop(false);
									break;
							}
							timer = 0;
							System.gc();
							continue;
						}
						//the stage selection
						if(SpriteWorld.atStation) {
							if(leftPressed) {
								leftPressed = false;
								//decreases the stage number
								if(SpriteWorld.stage > 0) {
									SpriteWorld.stage--;
								}
							}
							if(rightPressed) {
								rightPressed = false;
								//increases the stage number when the next one was collected
								if((SpriteWorld.stage < 2) && SpriteWorld.coinsCollected[SpriteWorld.stage + 1]) {
									SpriteWorld.stage++;
								}
							}
							break;
						}
						//scrolls the text up
						if (upPressed) {
							if (lineOffset > 0) {
								lineOffset -= 1;
							}
						}
						//scrolls the text down
						if (downPressed) {
							if ((lineOffset + 3) < lineCount)
								lineOffset += 1;
						}
						break;
					//the level map
					case 8:
						if (timer > 0) timer--;
						//opens the menu
						if(backPressed) {
							//empty the tile renderer screen
							tileRenderer.fillBackdrop(false);
							state = 1;
							returnState = 8;
							menu = new TitleScreen(this);
							menu.loadState(4);
							backPressed = false;
							continue;
						}
						//starts the selected level
						if(confirmPressed) {
							confirmPressed = false;
							level = (world * 4) + selectedLevel + 1;
							System.gc();
							//resets the previous level
							spriteWorld.resetLevel();
							//loads the new level entities
							spriteWorld.loadLevelData(level);
							state = 0;
							//disable bonus mode
							bonusMode = false;
							//a not yet played bonus text is shown first
							boolean inBonusMode = selectedLevel != 3 && !bonusDone[selectedLevel];
							enterScreen(level + 24, true, inBonusMode);
							tileRenderer.loadLevel(level);
							if((level == 8) || (level == 4) || (level == 12)) {
								spriteWorld.loadBoss();
							}
							//sets the camera at the player location
							spriteWorld.updateCamera();
							// The state and text screen are set a second time because the level
							// loading above may change them.
							state = 0;
							enterScreen(level + 24, true, inBonusMode);
							//counts the shown bonus texts
							if(inBonusMode) {
								bonusCount++;
								bonusDone[selectedLevel] = true;
							}
							continue;
						}
						//selects the previous level that is not cleared
						if (leftPressed) {
							leftPressed = false;
							if(selectedLevel > 0) {
								timer = 5;
								for(int l = selectedLevel - 1; l >= 0; l--) {
									if(!cleared[l]) {
										selectedLevel = l;
										break;
									}
								}
							}
						}
						//selects the next level that is not cleared
						if (rightPressed) {
							rightPressed = false;
							if((selectedLevel < 3) &&
							  ((selectedLevel < 2) || (cleared[0] == cleared[1] == cleared[2] == true))) {
								timer = 5;
								for(int l = selectedLevel + 1; l < 4; l++) {
									//the last level opens when the other three are cleared
									if(l == 3 && (!cleared[0] || !cleared[1] || !cleared[2]))
										break;
									if(!cleared[l]) {
										selectedLevel = l;
										break;
									}
								}
							}

						}
						break;
					//the game logo loop
					case 4:
						//timer delays the next screen
						timer--;
						if (timer <= 0) {
							//removes the logo image
							titleImage = null;
							System.gc();
							//creates the renderer
							tileRenderer = new TileMapRenderer();
							//places the background at the bottom of the screen
							background.setOrigin(0, 128 - background.height);
							updateStats();
							tileRenderer.fillBackdrop(false);
							//shows the menu
							state = 1;
						}
						break;
					//after the closing text
					case 6:
						if(--timer <= 0) {
							//checks for a new high score
							checkHighScore();
							continue;
						}
						break;
					//the end transition
					case 7:
						if(--timer <= 0) {
							//checks for a new high score
							checkHighScore();
							continue;
						}
						break;
					//the upgrades screen
					case 2:
						//returns to the game
						if (backPressed) {
							//restores the previous viewpoint
							tileRenderer.setOrigin(tileRenderer.prevOriginX, tileRenderer.prevOriginY);
							state = 0;
							backPressed = false;
							continue;
						}
						//selects the previous skill
						if(upPressed) {
							upPressed = false;
							if (selectedSkill > 0) selectedSkill--;
						}
						//selects the next skill
						if(downPressed) {
							downPressed = false;
							if (selectedSkill < 2) selectedSkill++;
						}
						//increases the skill but decreases the health energy
						if(rightPressed && (SpriteWorld.energy > 0)) {
							if(stats[selectedSkill] < 600) {
								SpriteWorld.energy -= 5;
								stats[selectedSkill] = stats[selectedSkill] + 5;
							}
						}
						//decreases the skill but increases the health energy
						if(leftPressed) {
							if(stats[selectedSkill] > 0) {
								stats[selectedSkill] = stats[selectedSkill] - 5;
								SpriteWorld.energy += 5;
							}
						}
						//prevent negative skill levels
						if(stats[selectedSkill] < 0) {
							// The clamps run in order: negative skill, negative energy, skill
							// above 600, energy above 300. Each moves the excess back to the other
							// side, keeping the total constant.
							SpriteWorld.energy += stats[selectedSkill];
							stats[selectedSkill] = 0;
						}
						//prevent negative health energy
						if(SpriteWorld.energy < 0) {
							stats[selectedSkill] += SpriteWorld.energy;
							SpriteWorld.energy = 0;
						}
						//prevent maximum skill levels
						if(stats[selectedSkill] > 600) {
							SpriteWorld.energy += (stats[selectedSkill] - 600);
							stats[selectedSkill] = 600;
						}
						//prevent maximum health energy
						if(SpriteWorld.energy > 300) {
							stats[selectedSkill] += (SpriteWorld.energy - 300);
							SpriteWorld.energy = 300;
						}
						//updates the menu stats
						updateStats();
						break;
					default:
						break;
					case 9:
						//moves the name cursor after a pause in typing
						timer++;
						// The cursor only advances after about 20 idle frames on a filled slot,
						// and never past slot 6.
						if((timer >= 20) && (nameChars[nameCursor] != (char)65535) && (nameCursor < 6)) {
							nameCursor++;
							charIndex = 0;
							timer = 0;
						}
						break;
				}
				//repaint the screen
				repaint();
				serviceRepaints();
				System.gc();
				//calculate the exact sleep period in milliseconds
				delay -= (int)(System.currentTimeMillis() - time);
				//halve the delay outside the game screen
				if (state != 0)
					delay >>= 1;
				if (delay > 0)
					Thread.sleep(delay);
			}
			catch (Exception ex) {
			}
		}
	}
	
	public void drawCross(int x, int y, int tx, int ty, int frame) {
		//paints the four corners of the cross
		iconSprites.setFrame(6+frame);
		iconSprites.setOrigin(x - tx, y - ty);
		iconSprites.flipMode = 0;
		iconSprites.draw();
		iconSprites.setOrigin(x - 4 + tx, y - ty);
		iconSprites.flipMode = DirectGraphics.FLIP_HORIZONTAL;
		iconSprites.draw();
		iconSprites.setOrigin(x - tx, y - 4 + ty);
		iconSprites.flipMode = DirectGraphics.FLIP_VERTICAL;
		iconSprites.draw();
		iconSprites.setOrigin(x - 4 + tx, y - 4 + ty);
		iconSprites.flipMode = DirectGraphics.ROTATE_180;
		iconSprites.draw();
	}


	protected void paint(Graphics g) {
		//skips a paint while another one is running
		if(painting) return;
		painting = true;
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		//test on current game state
 		try { switch (state) {
			//the game screen
			case 0: {
				tileRenderer.blitDirty();
				spriteWorld.drawSprites();
				background.draw();
				//the remaining lives
				if(SpriteWorld.lives > 0) {
					iconSprites.setFrame(5);
					iconSprites.setOrigin(86, 113);
					iconSprites.draw();
					digitSprites.setFrame(SpriteWorld.lives);
					digitSprites.setOrigin(92, 113);
					digitSprites.draw();
				}
				//the skill icons
				iconSprites.setFrame(0);
				iconSprites.setOrigin(5, 113);
				iconSprites.draw();
				iconSprites.setFrame(1);
				iconSprites.setOrigin(13, 113);
				iconSprites.draw();
				iconSprites.setFrame(2);
				iconSprites.setOrigin(21, 113);
				iconSprites.draw();
				//the cooldown bar
				int barX = 37;
				// Ten segments drawn for an empty cooldown, fewer as it fills; cooldownMax must
				// stay non-zero.
				int bars = 10 - SpriteWorld.shotCooldown * 10 / SpriteWorld.cooldownMax;
				iconSprites.setFrame(3);
				for(int i = 0; i < bars; i++) {
					iconSprites.setOrigin(barX, 115);
					iconSprites.draw();
					barX += 4;
				}
				//the health bar
				int healthX = 39;
				// Health up to 100 maps to 15 segments, for example 60 health gives 9.
				int healthBars = SpriteWorld.playerHealth * 3 / 20;
				iconSprites.setFrame(4);
				for(int i = 0; i < healthBars; i++) {
					iconSprites.setOrigin(healthX, 121);
					iconSprites.draw();
					healthX += 4;
				}
				//the skill levels
				digitSprites.setFrame(SpriteWorld.maxAlerts);
				digitSprites.setOrigin(6, 121);
				digitSprites.draw();
				digitSprites.setFrame(sightLevel);
				digitSprites.setOrigin(14, 121);
				digitSprites.draw();
				digitSprites.setFrame(SpriteWorld.fireDamage);
				digitSprites.setOrigin(22, 121);
				digitSprites.draw();
				//the score, drawn from the last digit
				int digitX = 122;
				int score = SpriteWorld.score;
				for(int i = 0; i < 5; i++) {
					digitSprites.setFrame(score % 10);
					score /= 10;
					digitSprites.setOrigin(digitX, 117);
					digitSprites.draw();
					digitX -= 4;
				}
				//the held items
				boolean firstItem = false;
				if(spriteWorld.hasItem(0)) {
					firstItem = true;
					controlSprites.setOrigin(0, 0);
					controlSprites.setFrame(0);
					controlSprites.draw();
				}
				if(spriteWorld.hasItem(1)) {
					controlSprites.setOrigin(firstItem ? 21 : 0, 0);
					controlSprites.setFrame(1);
					controlSprites.draw();
				}
				//the health bar at the top of the screen
				if(SpriteWorld.bossActive) {
					graphics.setColor(0x0);
					graphics.fillRect(25, 0, 78, 5);
					graphics.setColor(0xaaaaaa);
					graphics.drawRect(25, 0, 78, 5);
					// The boss bar fills 78 pixels in 3-pixel steps. For example, a target at full
					// health uses 78 / 3 - 1 = 25 segments.
					int length = 78 * SpriteWorld.health[1] / SpriteWorld.maxHealth[SpriteWorld.levelType] / 3 - 1;
					int lengthX = 26;
					iconSprites.setFrame(3);
					for(int i = 0; i < length; i++) {
						iconSprites.setOrigin(lengthX, 1);
						iconSprites.draw();
						lengthX += 3;
					}
				}
				break;
			}
			//menu loop
			case 1:
				//displays the current menu screen
				menu.paint(g);
				break;
			//the upgrades screen
			case 2:
				TitleScreen.drawBackdrop(graphics);
				graphics.setColor(0xf0f0f0);
				graphics.setFont(TitleScreen.boldFont);
				//draws the heading
				graphics.drawString(texts[10], 64, 20 - TitleScreen.itemOffsets[0],
					Graphics.TOP | Graphics.HCENTER);
				//draw the skill gauges
				graphics.setColor(0x0);
				graphics.fillRect(10 + stats[0] / 6, 35, 100 - (stats[0] / 6), 10);
				graphics.fillRect(10 + stats[1] / 6, 60, 100 - (stats[1] / 6), 10);
				graphics.fillRect(10 + stats[2] / 6, 85, 100 - (stats[2] / 6), 10);
				//health
				graphics.fillRect(10, 107, 100, 10);
				graphics.setColor(0xaa0000);
				graphics.fillRect(10, 107, SpriteWorld.energy / 3, 10);
				//max alerts
				graphics.setColor(0xaaaaff);
				graphics.drawRect(10, 35, 100, 10);
				//accuracy
				graphics.drawRect(10, 60, 100, 10);
				//bullet damage
				graphics.drawRect(10, 85, 100, 10);
				//health gauge
				graphics.setColor(0xffaaaa);
				graphics.drawRect(10, 107, 100, 10);
				graphics.setColor(0xccccff);
				for(int t = 0; t < 2; t++) {
					graphics.fillRect(43 + (t * 33), 35, 1, 12);
					graphics.fillRect(43 + (t * 33), 85, 1, 12);
				}
				//the marker at the selected skill
				graphics.fillArc(0, 35 + (selectedSkill * 25), 10, 10, -90, 180);
				//draw the upgrade category names
				graphics.setFont(TitleScreen.plainFont);
				graphics.setColor(0xFFFF00);
				graphics.drawString(texts[11] + " [" + SpriteWorld.maxAlerts + "]", 10, 23,
					0);
				graphics.drawString(texts[12], 10, 48,
					0);
				graphics.drawString(texts[13] + " [" + SpriteWorld.fireDamage + "]", 10, 73,
					0);
				graphics.setColor(0x00FF00);
				graphics.drawString(texts[14], 10, 97,
					0);
				graphics.setColor(0xC0C0F0);
				graphics.drawString(texts[7], 103, 117,
					0);
				break;
			//the text screen
		  	case 3: case 10:
			  	TitleScreen.drawBackdrop(graphics);
			  	//draws the title heading tekst
				graphics.setFont(TitleScreen.boldFont);
				graphics.setColor(0xf0f0f0);
				graphics.drawString(texts[15], 64, 20 - TitleScreen.itemOffsets[0],
					Graphics.TOP | Graphics.HCENTER);
				//draws the soft key labels
				graphics.setFont(TitleScreen.plainFont);
				graphics.setColor(0xC0C0F0);
				int scriptRef = 17;
				if(fromMenu) {
					scriptRef = 19;
				}
				if(bonusMode) {
					scriptRef = 52;
				}
				graphics.drawString(texts[scriptRef], 128 - TitleScreen.plainFont.stringWidth(texts[scriptRef]) - 5, 117,
					0);
				if(!fromMenu) {
					graphics.drawString(texts[16], 5, 117,
						0);
				}
				//draws the bars beside the aliens
				barSprites.setFrame(0);
				barSprites.setOrigin(10, 30);
				barSprites.draw();
				barSprites.setFrame(1);
				barSprites.setOrigin(90, 30);
				barSprites.draw();
				//the dancing aliens
				if(timer < 10) {
					for (int ay = 10; ay > timer; ay--) {
						for (int i = 30; i <= 50; i += 8) {
							alienSprites.flipMode = 0;
							if (SpriteWorld.randomInt(2) == 0)
								alienSprites.flipMode = DirectGraphics.FLIP_HORIZONTAL;
							if (SpriteWorld.randomInt(2) == 0)
								alienSprites.flipMode = DirectGraphics.FLIP_VERTICAL;
							alienSprites.setOrigin(10, i + SpriteWorld.randomInt(8));
							alienSprites.draw();
							alienSprites.setOrigin(90, i + SpriteWorld.randomInt(8));
							alienSprites.draw();
						}
					}
				}
				else {
					if(timer < 20) {
				  		for (int i = 30; i <= 50; i += 8) {
				  			alienSprites.flipMode = 0;
				  			if (SpriteWorld.randomInt(2) == 0)
				  				alienSprites.flipMode = DirectGraphics.FLIP_HORIZONTAL;
				  			if (SpriteWorld.randomInt(2) == 0)
				  				alienSprites.flipMode = DirectGraphics.FLIP_VERTICAL;
				  			alienSprites.setOrigin(10, i + SpriteWorld.randomInt(8));
				 			alienSprites.draw();
				  			alienSprites.setOrigin(90, i + SpriteWorld.randomInt(8));
				  			alienSprites.draw();
				  		}
				  	}
				}
				//draws the box around the text body
				graphics.setColor(0x0);
				graphics.fillRoundRect(10, 70, 110, 40, 10, 10);
				graphics.setColor(0x00ff00);
				graphics.drawRoundRect(10, 70, 110, 40, 10, 10);
				//the stage selection
				if(SpriteWorld.atStation) {
					//draws the item of the selected stage
					SpriteWorld.sprites[14].setPalette((SpriteWorld.stage + 2) % 3);
					graphics.drawString(texts[18], 64, 73,
						Graphics.TOP | Graphics.HCENTER);
					SpriteWorld.sprites[14].setOrigin(54, 85);
					SpriteWorld.sprites[14].draw();
					//set menu arrow color
					if(SpriteWorld.stage > 0) {
						graphics.setColor(0x00ff00);
					} else {
						graphics.setColor(0x008800);
					}
					//draw the left arrow
				    graphics.drawLine(20, 85, 20, 95);
					graphics.drawLine(20, 95, 15, 90);
					graphics.drawLine(15, 90, 20, 85);
					//set menu arrow color
					if((SpriteWorld.stage < 2) && SpriteWorld.coinsCollected[SpriteWorld.stage + 1]) {
						graphics.setColor(0x00ff00);
					}
					else {
						graphics.setColor(0x008800);
					}
					//draw the right arrow
					graphics.drawLine(110, 85, 110, 95);
					graphics.drawLine(110, 95, 115, 90);
					graphics.drawLine(115, 90, 110, 85);
				}
				//the scrollable text
				else {
					int y = 75;
					//draws the scrollbar
					graphics.drawLine(112, 70, 112, 110);
					graphics.drawLine(114, 75, 118, 75);
					graphics.drawLine(118, 75, 116, 72);
					graphics.drawLine(116, 72, 114, 75);
					graphics.drawLine(114, 105, 118, 105);
					graphics.drawLine(118, 105, 116, 108);
					graphics.drawLine(116, 108, 114, 105);
					// The thumb spans 26 pixels over the lines; lineCount is at least 1 once a
					// text has been wrapped.
					graphics.drawRect(114, 78 + (lineOffset * 26 / lineCount), 4, 4);
					for (int i = lineOffset; i < Math.min(lineCount, lineOffset + 3); i++) {
				 		graphics.drawString(textLines[i], 15, y,
					 		0);
						y += 10;
				  	}
				}
				break;
	  		//display the game logo before first menu
		  	case 4:
			 	//displays the game logo
			  	g.drawImage(titleImage, 0, 0, 0);
			  	break;
			//the end transition
			case 7:
				//the closing ellipse
				if ((timer < 80) && (timer > 60)) {
					g.setColor(0x00);
					// The circle radius and step carry over between paints, so the transition
					// shape depends on the number of frames drawn.
					circleRadius -= circleStep;
					circleStep--;
					//fill the entire screen
					g.setColor(0x00);
					g.fillRect(0, 0, 128, 128);
					g.setColor(0x00ffffff);
					g.fillArc(-36, 64 - circleRadius, 200, circleRadius * 2, 0, 360);
				}
				else {
					//the growing circle
					if(timer >= 80) {
						g.setColor(0x00ffffff);
						circleRadius += circleStep;
						circleStep++;
						g.fillArc(64 - circleRadius, 64 - circleRadius, circleRadius * 2, circleRadius * 2, 0, 360);
					}
				}
				if((timer < 60) && (timer > 55)) {
					//fades the text in
					g.setColor(255 * (60 - timer) / 5, 0, 0);
					g.drawString(texts[8], 64, 70,
						Graphics.TOP | Graphics.HCENTER);
				}
				else {
					//fades the text out
					if (timer < 50) {
						g.setColor(255 * timer / 50, 0, 0);
						g.drawString(texts[8], 64, 70,
							Graphics.TOP | Graphics.HCENTER);
					}
				}
				break;
			//the level map
			case 8:
				tileRenderer.blitFullFrame();
				int iActiveLevel = 0;
				//draw the crosses at the levels
				for(int w = 0; w <= world; w++) {
					int clr = 1;
					if(w < world) clr = 2;
					for(int l = 0; l < 4; l++) {
						//the last level shows when the other three are cleared
						if((w == world) && (l == 3) && (!cleared[0] || !cleared[1] || !cleared[2]))
							break;
						iActiveLevel = (w * 4) + l;
						if(cleared[l] && (w == world)) {
							//cleared level of the current world
							drawCross(levelX[iActiveLevel], levelY[iActiveLevel], 5, 5, 0);
						}
						else {
							drawCross(levelX[iActiveLevel], levelY[iActiveLevel], 5, 5, clr);
						}
					}
				}
				//draws the selected level
				g.setColor(0xFF0000);
				drawCross(levelX[selectedLevel + (4 * world)], levelY[selectedLevel + (4 * world)], 5 + timer, 5 + timer, 1);
				g.fillRect(levelX[selectedLevel + (4 * world)] - 2, levelY[selectedLevel + (4 * world)] - 2, 5, 5);
				break;
			//name input text field
			case 9:
				TitleScreen.drawBackdrop(g);
				graphics.setFont(TitleScreen.boldFont);
				graphics.setColor(0xf0f0f0);
				//draws the heading
				graphics.drawString(texts[20], 64, 20 - TitleScreen.itemOffsets[0],
					Graphics.TOP | Graphics.HCENTER);
				//draws the soft key labels
				graphics.setFont(TitleScreen.plainFont);
				graphics.setColor(0xC0C0F0);
				graphics.drawString(texts[21], 128 - TitleScreen.plainFont.stringWidth(texts[21]) - 5, 117,
					0);
				graphics.drawString(texts[22], 5, 117,
					0);
				//draws the name field
				g.setColor(0x00ff00);
				g.setFont(TitleScreen.boldFont);
				g.drawString(texts[23], 10, 40,
					Graphics.TOP | Graphics.LEFT);
				g.setColor(0x00);
				g.fillRoundRect(10, 60, 110, 20, 5, 5);
				g.setColor(0x00ff00);
				g.drawRoundRect(10, 60, 110, 20, 5, 5);
				int x = 15;
				for(int c = 0; c <= nameCursor; c++) {
					if(nameChars[c] == (char)65535) {
						//shows the blinking cursor after the name
						if(((timer >> 1) & 1) == 0) {
							g.fillRect(x, 62, 1, 16);
						}
					}
					else {
						if(c == nameCursor) {
							g.setColor(0x008800);
							g.fillRect(x - 1, 62, TitleScreen.boldFont.charWidth(nameChars[c]) + 2, 16);
							g.setColor(0x00);
						}
						g.drawChar(nameChars[c], x, 62,
							Graphics.TOP | Graphics.LEFT);
						x += TitleScreen.boldFont.charWidth(nameChars[c]);
					}
				}
				break;
			default:
				break;
		} } finally {
			//disable the painting status, also when a draw throws
			painting = false;
		}
	}
	
	public void nextLevel() {
		playSound(2);
		// Levels 5 and 10 only count as cleared once their item has been collected.
		cleared[selectedLevel] = true;
		//these levels count only when their item was collected
		if((level == 5) && !SpriteWorld.coinsCollected[1])
			cleared[selectedLevel] = false;
		if((level == 10) && !SpriteWorld.coinsCollected[2])
			cleared[selectedLevel] = false;
		//selects the first level that is not cleared
		if(selectedLevel != 3) {
			for(int l = 0; l < 4; l++) {
				if(!cleared[l]) {
					selectedLevel = l;
					break;
				}
			}
		}
		else {
			//reset the world level states and go to the next world
			bonusDone[0] = bonusDone[1] = bonusDone[2] = false;
			for(int l = 0; l < 4; l++) {
				cleared[l] = false;
			}
			world++;
			selectedLevel = 0;
		}
		//saves the progress
		loadOrSaveRecord(false, false);
		tileRenderer.drawLevelMap();
		timer = 5;
		//start again with the level selection
		state = 8;
	}
	
	/**
	 * Reports no usable progress when the store is missing, empty or unreadable, or when it holds
	 * world 0 with no cleared level.
	 */
	public boolean isFreshInstall() {
		RecordStore record = null;
		try {			
			//open existing record store
			record = RecordStore.openRecordStore("AW", false);
			if (record.getNumRecords() <= 0) {
				return true;
			}
			byte buf[] = new byte[80];
			record.getRecord(1, buf, 0);
			//test the world progress
			if(((buf[2] >> 4) & 0xF) != 0) {
				return false;
			}
			//test the cleared levels
			if(((buf[2] & 1) == 0) && ((buf[2] >> 1) & 1) == 0 &&
			   ((buf[2] >> 2) & 1) == 0 && ((buf[2] >> 3) & 1) == 0) {
				return true;
			}
		}
		catch (Exception ex) {
			return true;
		}
		finally {
			try {
				if (record != null) record.closeRecordStore();
			}
			catch (Exception ex) {
			}
		}
		return false;
	}
	
	/**
	 * Packs everything into one 80-byte record 1: byte 0 options, 1 stage and items, 2 world and
	 * cleared levels, 7-10 score, 11 selected level, 12 item and bonus bits, 13 lives and bonus
	 * count, 14-63 high scores, 70-77 stats and energy. With scoresOnly true only options and
	 * high scores are read or rewritten, so the saved progress survives a score save.
	 */
	private boolean loadOrSaveRecord(boolean read, boolean scoresOnly) {
		RecordStore record = null;
		try {			
			//open or create the record store
			record = RecordStore.openRecordStore("AW", true);
			System.gc();
			//loads the record
			if(read) {
				if(record.getNumRecords() == 0) {
					record.closeRecordStore();
					record = null;
					return false;
				}
				byte[] buf = new byte[80];
				record.getRecord(1, buf, 0);
				//the music and vibrate options
				optionFlags[0] = ((buf[0] & 0xF) != 0);
				optionFlags[1] = (((buf[0] >> 4) & 0xF) != 0);
				//loads the game progress
				if(!scoresOnly) {
					//stage and collected items
					SpriteWorld.stage = (buf[1] >> 4) & 0xF;
					SpriteWorld.coinsCollected[1] = ((buf[1] & 1) != 0);
					SpriteWorld.coinsCollected[2] = (((buf[1] >> 1) & 1) != 0);
					//world and cleared levels
					world = (buf[2] >> 4) & 0xF;
					cleared[0] = ((buf[2] & 1) != 0);
					cleared[1] = (((buf[2] >> 1) & 1) != 0);
					cleared[2] = (((buf[2] >> 2) & 1) != 0);
					cleared[3] = (((buf[2] >> 3) & 1) != 0);
					//last saved energy upgrades
					stats[0] = (buf[70] & 0xff) | ((buf[71] & 0xff) << 8);
					stats[1] = (buf[72] & 0xff) | ((buf[73] & 0xff) << 8);
					stats[2] = (buf[74] & 0xff) | ((buf[75] & 0xff) << 8);
					SpriteWorld.energy = (buf[76] & 0xff) | ((buf[77] & 0xff) << 8);
					//the current score
					SpriteWorld.score = (buf[7] & 0xff) | ((buf[8] & 0xff) << 8) |
										((buf[9] & 0xff) << 16) | ((buf[10] & 0xff) << 24);
					// The selected level is a raw signed byte, while the nibble fields are masked
					// before use.
					selectedLevel = buf[11];
					SpriteWorld.hasKeyItem = ((buf[12] & 1) != 0);
					SpriteWorld.hasShieldItem = (((buf[12] >> 1) & 1) != 0);
					SpriteWorld.hasExtraLifeItem = (((buf[12] >> 2) & 1) != 0);
					//last saved bonus level progress
					bonusDone[0] = (((buf[12] >> 3) & 1) != 0);
					bonusDone[1] = (((buf[12] >> 4) & 1) != 0);
					bonusDone[2] = (((buf[12] >> 5) & 1) != 0);
					SpriteWorld.lives = buf[13] & 0xF;
					bonusCount = (buf[13] >> 4) & 0xF;
				}
				//the five high scores of ten bytes each
				for(int h = 0; h < 5; h++) {
					// For example, the third score (h = 2) starts at 14 + 20 = 34, with its name
					// at bytes 38-43.
					int index = 14 + h * 10;
					//the score
					TitleScreen.scores[h] = (buf[index] & 0xff) | ((buf[index + 1] & 0xff) << 8) |
											((buf[index + 2] & 0xff) << 16) | ((buf[index + 3] & 0xff) << 24);
					//the name
					String name = new String(buf, index + 4, 6);
					TitleScreen.scoreNames[h] = name;
					name = null;
					System.gc();
				}
				buf = null;
				System.gc();
			}
			//saves the record
			else {
				byte[] rms = new byte[80];
				//keeps the saved progress when only the options and scores are written
				if((record.getNumRecords() != 0) && scoresOnly) {
					record.getRecord(1, rms, 0);
				}
				// Each option takes one nibble: music in the low four bits, vibrate in the high
				// four.
				rms[0] = (byte)((optionFlags[0] ? 1 : 0) | ((optionFlags[1] ? 1 : 0) << 4));
				if(!scoresOnly) {
					//stage and collected items
					rms[1] = (byte)((SpriteWorld.stage << 4) | (SpriteWorld.coinsCollected[1] ? 1 : 0) | ((SpriteWorld.coinsCollected[2] ? 1 : 0) << 1));
					//world and cleared levels
					rms[2] = (byte)((world << 4) | (cleared[0] ? 1 : 0) | ((cleared[1] ? 1 : 0) << 1) | ((cleared[2] ? 1 : 0) << 2) | ((cleared[3] ? 1 : 0) << 3));
					//last saved energy upgrades
					rms[70] = (byte)(stats[0] & 0xff);
					rms[71] = (byte)((stats[0] >> 8) & 0xff);
					rms[72] = (byte)(stats[1] & 0xff);
					rms[73] = (byte)((stats[1] >> 8) & 0xff);
					rms[74] = (byte)(stats[2] & 0xff);
					rms[75] = (byte)((stats[2] >> 8) & 0xff);
					rms[76] = (byte)(SpriteWorld.energy & 0xff);
					rms[77] = (byte)((SpriteWorld.energy >> 8) & 0xff);
					//the current score
				  	rms[7] = (byte)(SpriteWorld.score & 0xff);
				  	rms[8] = (byte)((SpriteWorld.score >> 8) & 0xff);
				  	rms[9] = (byte)((SpriteWorld.score >> 16) & 0xff);
				  	rms[10] = (byte)((SpriteWorld.score >> 24) & 0xff);
				  	//last saved selected level from the current world
				  	rms[11] = (byte)selectedLevel;
				  	//last saved items
				  	rms[12] = (byte)((SpriteWorld.hasKeyItem ? 1 : 0) | (SpriteWorld.hasShieldItem ? 1 : 0) << 1 | ((SpriteWorld.hasExtraLifeItem ? 1 : 0) << 2));
				    //last saved bonus level progress
				    rms[12] |= (byte)(((bonusDone[0] ? 1 : 0) << 3) | ((bonusDone[1] ? 1 : 0) << 4) | ((bonusDone[2] ? 1 : 0) << 5));
				    // Lives share the byte with the bonus count, four bits each, so either above
				    // 15 spills into the other on the next read.
				    rms[13] = (byte)(SpriteWorld.lives | (bonusCount << 4));
				}
			  	// Each high score takes ten bytes from offset 14: four score bytes, low byte
			  	// first, then six name bytes, so five scores end at offset 63.
			  	int index = 14;
			  	//the five high scores of ten bytes each
			  	for(int h = 0; h < 5; h++) {
					//the score
					rms[index++] = (byte)(TitleScreen.scores[h] & 0x000000FF);
					rms[index++] = (byte)((TitleScreen.scores[h] & 0x0000FF00) >> 8);
					rms[index++] = (byte)((TitleScreen.scores[h] & 0x00FF0000) >> 16);
					rms[index++] = (byte)((TitleScreen.scores[h] & 0xFF000000) >> 24);
					//the name
					byte[] name = TitleScreen.scoreNames[h].getBytes();
					for(int n = 0; n < 6; n++) {
						rms[index++] = name[n];
					}
					name = null;
					System.gc();
				}
				if(record.getNumRecords() > 0) {
					//update the existing record
					record.setRecord(1, rms, 0, 80);
				}
				else {
					//create the record
					record.addRecord(rms, 0, 80);
				}
				rms = null;
				System.gc();
			}
			record.closeRecordStore();
			record = null;
		}
		catch (Exception ex) {
		}	
		System.gc();
		// Returns true even when opening or reading the store threw; only an empty store on read
		// returns false.
		return true;
	}

	//listener for the key pressed event handlers
	public void keyPressed(int key) {
		//name input
		if(state == 9) {
			// Keys 2-9 cycle letters, three per key, four on 7 and 9. The offset adds the letters
			// of the lower keys. For example, the second press of key 4 gives 'a' + 3 + 3 + 1 =
			// 'h'.
			if((key >= Canvas.KEY_NUM2) && (key <= Canvas.KEY_NUM9) && (nameCursor < 6)) {
				int keyNum = key - Canvas.KEY_NUM2;
				//cycles the letter on the same key or an empty cursor
				if((lastKey == key) || (nameChars[nameCursor] == (char)65535)) {
					nameChars[nameCursor] = 'a';
					//the name starts with a capital
					if(nameCursor == 0) {
						nameChars[nameCursor] = 'A';
					}
					//skips the letters of the lower keys
					for(int s = 0; s < keyNum; s++) {
						nameChars[nameCursor] += keyCycles[s];
					}
					nameChars[nameCursor] += charIndex;
					charIndex++;
					if(charIndex >= keyCycles[keyNum]) {
						charIndex = 0;
					}
					timer = 0;
				}
				else {
					charIndex = 0;
					nameCursor++;
					//return when the box is full
					if(nameCursor == 6) {
						return;
					}
					nameChars[nameCursor] = 'a';
					//the name starts with a capital
					if(nameCursor == 0) {
						nameChars[nameCursor] = 'A';
					}
					//skips the letters of the lower keys
					for(int s = 0; s < keyNum; s++) {
						nameChars[nameCursor] += keyCycles[s];
					}
					nameChars[nameCursor] += charIndex;
					charIndex++;
					if(charIndex >= keyCycles[keyNum]) {
						charIndex = 0;
					}
					timer = 0;
				}
				lastKey = key;
			}
			else {
				//the right soft key removes the previous character
				if(key == KEY_SOFTKEY2) {
					// On an empty slot the cursor steps back first, so the previous letter is
					// erased.
					if((nameCursor > 0) && (nameChars[nameCursor] == (char)65535)) {
						nameCursor--;
					}
					nameChars[nameCursor] = (char)65535;
					//the next letter starts its key's cycle again
					charIndex = 0;
				}
				else {
					//the left soft key saves the score
					if((key == KEY_SOFTKEY1)) {
						//finalize the string
						for(int i = nameCursor; i < 6; i++) {
							if(nameChars[i] == (char)65535) {
								nameChars[i] = '.';
							}
						}
						String name = new String(nameChars, 0, 6);
						//compare high score and shift the scores and nicknames
						int insert = 4;
						// Scores are shifted down a slot from index 4, and index 5 needs a scores
						// array of at least six entries.
						for(int i = 4; i >= 0; i--) {
							if(SpriteWorld.score > TitleScreen.scores[i]) {
								insert = i;
								TitleScreen.scores[i + 1] = TitleScreen.scores[i];
								TitleScreen.scoreNames[i + 1] = TitleScreen.scoreNames[i];
							}
						}
						TitleScreen.scores[insert] = SpriteWorld.score;
						TitleScreen.scoreNames[insert] = name;
						//save the game data to the record system
						loadOrSaveRecord(false, true);
						name = null;
						System.gc();
						//select the menu mode screen
						menu = new TitleScreen(this);
						//load the highscores mode screen
						menu.mode = 0;
						menu.loadState(5);
						menu.previousState = 0;
						//proceed to the next screen
						state = 1;
					}
				}
			}
			return;
		}
		//skip the timer for the splash screen by any key pressed
		if ((state == 4) || (state == 7) || (state == 6)) {
			// Any key ends the logo delay early; the transitions run on their own timer.
			if ((timer > 1) && (state == 4)) {
				timer = 1;
			}
			return;
		}
		//sets the pressed key flags
		if(key == KEY_DOWN_ARROW || key == KEY_NUM8) {
			downPressed = true;
		}
		if(key == KEY_UP_ARROW || key == KEY_NUM2 || key == KEY_NUM1 || key == KEY_NUM3) {
			upPressed = true;
		}
		if(key == KEY_LEFT_ARROW || key == KEY_NUM1 || key == KEY_NUM4) {
			leftPressed = true;
		}
		if(key == KEY_RIGHT_ARROW || key == KEY_NUM3 || key == KEY_NUM6) {
			rightPressed = true;
		}
		if (key == KEY_NUM5 || key == KEY_SOFTKEY1) {
			confirmPressed = true;
		}
		if(key == KEY_SOFTKEY1) {
			selectPressed = true;
		}
		if (key == KEY_SOFTKEY2) {
			backPressed = true;
		}
		if (key == KEY_NUM7) {
			upgradesPressed = true;
		}
		if (key == KEY_NUM9) {
			repeatTextPressed = true;
		}
	}

	//key released event handler
	public void keyReleased(int key) {
		if(state == 9) {
			return;
		}
		//clears the released key flags
		if(key == KEY_DOWN_ARROW || key == KEY_NUM8) {
			downPressed = false;
		}
		if(key == KEY_UP_ARROW || key == KEY_NUM2 || key == KEY_NUM1 || key == KEY_NUM3) {
			upPressed = false;
			// Releasing an up key allows a second jump in the air.
			SpriteWorld.upReleased = true;
		}
		if(key == KEY_LEFT_ARROW || key == KEY_NUM1 || key == KEY_NUM4) {
			leftPressed = false;
		}
		if(key == KEY_RIGHT_ARROW || key == KEY_NUM3 || key == KEY_NUM6) {
			rightPressed = false;
		}
		if (key == KEY_NUM5 || key == KEY_SOFTKEY1) {
			confirmPressed = false;
		}
		if(key == KEY_SOFTKEY1) {
			selectPressed = false;
		}
		if (key == KEY_SOFTKEY2) {
			backPressed = false;
		}
		if (key == KEY_NUM7) {
			upgradesPressed = false;
		}
		if (key == KEY_NUM9) {
			repeatTextPressed = false;
		}
	}

	//the sound event listener
	public void soundStateChanged(Sound s, int event) {
		//marks the sound as ready once it has stopped
		if (s == sound && event == Sound.SOUND_STOPPED) {
			this.setSoundState(Sound.SOUND_STOPPED);
			soundPriority = 0;
		}
	}

	//set the sound state
	private synchronized void setSoundState(int aState) {
		this.soundState = aState;
	}

	//stops the sound playing
	public void stopSound() {
		sound.stop();
		soundPriority = 0;
	}

	//plays the sound list
	public void playSound(int iSoundIndex) {
		if (!optionFlags[0])
			return;
		//plays the sound when the priority is equal or higher then the playing one
		if (soundPriorities[iSoundIndex] >= soundPriority) {
			try {
				if (soundState == Sound.SOUND_PLAYING) {
					//stops the playing sound
					sound.stop();
				}
				//loads and plays the sound
				sound.init(soundData[iSoundIndex], Sound.FORMAT_TONE);
				sound.setGain(0xff);
				sound.setSoundListener(this);
				sound.play(1);
				setSoundState(Sound.SOUND_PLAYING);
				soundPriority = soundPriorities[iSoundIndex];
			}
			catch (Exception ex) {
			}
		}
	}

	void vibrate(int mS, long nS) {
		if (!optionFlags[1]) return;
		try {
			DeviceControl.startVibra(mS, nS);
		}
		catch (Exception ex) {
		}
	}
}
