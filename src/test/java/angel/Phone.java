/*
 * Launches the real MIDlet through MicroEmulator's headless entry point, takes the canvas it
 * shows, and by default stops the canvas thread so the game moves only when a test calls tick.
 * Game fields are read and written by name through reflection; the helpers build walking, talking,
 * fighting and level changes on press, hold and tick.
 */
package angel;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, and drives the GameCanvas it shows the way its
 * loop does: keys, then updateKeys, update and paint.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5,
			SOFT1 = -6, SOFT2 = -7;
	final GameCanvas game;
	final Image shot;
	final Graphics screen;

	Phone(boolean keepLoop) throws Exception {
		Angel before = Angel.getInstance();
		// The system class loader gives the MIDlet the test's own classes, so the Angel static
		// checked below is the one it sets; record stores are kept in memory.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "angel.Angel" });
		if (Angel.getInstance() == before) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		Display display = Display.getDisplay(Angel.getInstance());
		// The canvas may not be current yet when main returns, so poll.
		while (display.getCurrent() == null) {
			Thread.sleep(5);
		}
		game = (GameCanvas) display.getCurrent();
		// Each tick paints into this 176 by 220 image, which pixel reads.
		shot = Image.createImage(176, 220);
		screen = shot.getGraphics();
		if (!keepLoop) {
			stopLoop();
			// The same monsters and weather on every run.
			set("random", new Random(7));
		}
	}

	Phone() throws Exception {
		this(false);
	}

	void stopLoop() throws InterruptedException {
		Thread loop = game.gameThread;
		// Clearing gameThread first ends the loop; join waits so no other thread runs update while
		// the test ticks.
		game.gameThread = null;
		if (loop != null) {
			loop.join();
		}
	}

	/** Runs the splash and the title picture until the title menu takes keys. */
	void toTitle() throws Exception {
		while (i("scene") != 2 || i("screenState") != 1) {
			tick();
		}
	}

	/** 开始 on the title menu, and a key to skip the story. */
	void newGame() throws Exception {
		toTitle();
		press(SELECT);
		press(SELECT);
		while (i("scene") != 7 || i("currentLevel") != 1) {
			tick();
		}
	}

	/** Loads a level at a cell, as a trigger does. */
	void go(int level, int col, int row) throws Exception {
		set("nextLevel", level);
		set("startCol", col);
		set("startRow", row);
		set("startDir", 3);
		tick();
	}

	/** Frees every sprite slot but the player's and the one given. */
	void keepOnly(int kept) throws Exception {
		// Slot 0 is the player's and is never freed; -1 frees every other slot.
		for (int k = 1; k < sprites().length; k++) {
			if (k != kept) {
				sprites()[k].frame = -1;
			}
		}
	}

	/** The first live sprite of the given type (1 person, 2 monster) and image, or -1. */
	int find(int type, int image) throws Exception {
		Sprite[] s = sprites();
		for (int k = 1; k < s.length; k++) {
			if (s[k].frame != -1 && s[k].info[0] == type
					&& (image < 0 || Math.abs(s[k].info[1]) == image)) {
				return k;
			}
		}
		return -1;
	}

	/** Puts the player just above sprite k, facing it, with no other sprite about. */
	void face(int k) throws Exception {
		keepOnly(k);
		Sprite[] s = sprites();
		s[0].setPosition(s[k].x, s[k].y - 2);
		s[0].frame = 3;
		// An odd timer keeps it from stepping away on the next tick.
		s[k].timer = 1;
	}

	/** Talks to sprite k until the box closes. */
	void talk(int k) throws Exception {
		face(k);
		// The first press opens the box, and each later one turns a page until talkSprite is -1
		// again.
		do {
			press('5');
		} while (i("talkSprite") != -1);
	}

	/** Starts a battle against monsterStats row by putting a monster against the player. */
	void fight(int row) throws Exception {
		keepOnly(-1);
		Sprite[] s = sprites();
		// One unit right of the player, so overlapping it, with row in info[2], which becomes
		// monsterIndex.
		s[1].setup(s[0].x + 1, s[0].y, 17, 28, 0, new byte[4]);
		s[1].setInfo(2, -4, row, 0, 0);
		ticks(2);
	}

	/** Attacks until the monster falls, then takes the reward screen back to the map. */
	void win() throws Exception {
		// battleState 1 takes a command, so SELECT attacks; at 6 the fight is over and one more
		// SELECT leaves the battle.
		while (i("scene") == 4 && i("battleState") != 6) {
			if (i("battleState") == 1) {
				press(SELECT);
			} else {
				tick();
			}
		}
		if (i("scene") == 4) {
			press(SELECT);
		}
	}

	void tick() {
		game.updateKeys();
		game.update();
		game.paint(screen);
	}

	void until(String field, int value) throws Exception {
		// Has no tick limit, so it returns only once the field holds value.
		while (i(field) != value) {
			tick();
		}
	}

	void ticks(int n) {
		for (int k = 0; k < n; k++) {
			tick();
		}
	}

	/**
	 * Each key is pressed and released, then one more tick runs, on which the requests it made
	 * take effect.
	 */
	void press(int... keys) {
		for (int key : keys) {
			game.keyPressed(key);
			game.keyReleased(key);
			ticks(2);
		}
	}

	/** Holds the key down for n ticks, then lets it go for one. */
	void hold(int key, int n) {
		game.keyPressed(key);
		ticks(n);
		game.keyReleased(key);
		tick();
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	Sprite[] sprites() throws Exception {
		return (Sprite[]) get("sprites");
	}

	int[] stats() throws Exception {
		return (int[]) get("stats");
	}

	byte[] inventory() throws Exception {
		return (byte[]) get("inventory");
	}

	Object get(String name) throws Exception {
		return field(name).get(game);
	}

	int i(String name) throws Exception {
		// Through Number, so byte, short and int fields all read as int.
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		// Field.set only widens after unboxing, so an Integer fits an int field but not a byte or
		// short one.
		field(name).set(game, value);
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
