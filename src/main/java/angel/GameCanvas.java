/*
 * Runs a complete tile-based role-playing game on one full-screen canvas: run() latches the keys,
 * advances the game with update(), repaints, then waits 67 ms, and paint() draws whatever scene
 * update() just committed. Scenes, title screens, menu pages and battle steps each use a
 * requested, current and previous value. Callers write only the requested value, and the next
 * update commits it and runs an entry hook; a negative scene request restores a scene without
 * running its hook. loadMap reads each level from a resource into byte tables, and sprites in
 * half-cell coordinates (slot 0 is the player) are placed from spawnTable and monsterStats.
 * isBlocked is both the collision test and the place where battles and level changes begin, while
 * combat, items, shopping and levelling share the stats and inventory arrays that saveGame and
 * loadGame persist.
 */
package angel;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * keyPressed and keyReleased run on the platform's event thread while everything else runs on
 * gameThread; keyBuffer is the only data handed between them, and keyPressed and updateKeys
 * synchronize on this object.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * scene is still 0 when the thread starts, so the first update() sees nextScene differ and
	 * enters the splash through onSceneChanged. textBox holds x, y, width and height for
	 * drawWrappedText; on a 176x208 screen it is 5, 10, 158, 188.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		started = true;
		textBox[0] = 5;
		textBox[1] = 10;
		textBox[2] = getWidth() - 18;
		textBox[3] = getHeight() - 20;
		// On a 208-pixel screen the story clip ends at y 193, so the first story line starts just
		// below the visible area; onScreenChanged restores this value when the story screen is
		// left.
		storyY = 193;
		screenWidth = getWidth();
		screenHeight = getHeight();
		nextScene = SCENE_SPLASH;
		// Slot 0 is set up as the player by loadLevel, and placement fills slots from 1; a slot
		// whose frame is -1 counts as free.
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite();
		}
		// Player frames come in blocks of dirStride per facing: 0-2 step x-1, 3-5 step y+1, 6-8
		// step y-1 and 9-11 step x+1, the first of each block being the standing frame. movePlayer
		// and findTalkTarget compute the block bounds from this value.
		dirStride = 3;
		loadImages(SCENE_SPLASH);
		// The thread is started last because run() immediately calls update(), which reads every
		// field set above.
		startThread();
	}

	/*
	 * Draws text split at '&' or at the box width, starting at line
	 * lineStart; returns true when more lines follow below the box.
	 */
	public boolean drawWrappedText(Graphics g, int[] textBox, String t, Font f,
			int lineStart) {
		// i scans characters, j marks where the current line began, and row counts every line
		// produced, including those skipped above lineStart.
		int i = 0, j = 0, row = 0, lineHeight;
		lineHeight = f.getHeight() + 2;
		do {
			// A line ends at the end of the text, at an '&' separator, or once the pending
			// substring j..i is at least as wide as the box; short-circuiting keeps charAt from
			// being called with i equal to the length.
			if (i == t.length() || t.charAt(i) == '&'
					|| f.stringWidth(t.substring(j, i)) >= textBox[2]) {
				// Rows are counted from lineStart, so the first row that would start at or below
				// the box height stops drawing and reports that more text lies below. Example:
				// with an 11-pixel font lineHeight is 13, and a 188-pixel box takes rows 0 to 14
				// after lineStart.
				if (lineHeight * (row - lineStart) >= textBox[3]) {
					return true;
				}
				// Rows before lineStart are laid out but not drawn, which is how the about and
				// help screens scroll by whole lines.
				if (row - lineStart >= 0) {
					g.drawString(t.substring(j, i), textBox[0],
							textBox[1] + lineHeight * (row - lineStart),
							Graphics.TOP | Graphics.LEFT);
				}
				row++;
				// The '&' itself is skipped so it never starts the next line; after a width break,
				// j = i keeps the current character for the next line.
				if (i != t.length() && t.charAt(i) == '&') {
					i++;
					j = i;
				} else {
					j = i;
				}
			}
			i++;
		} while (i <= t.length());
		// false means every remaining line fit, so the caller stops allowing further downward
		// scrolling.
		return false;
	}

	public void startThread() {
		// Only the first call starts a thread; run() keeps looping only while gameThread still
		// names that thread.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/*
	 * inventory
	 */
	public boolean addItem(int item) {
		// A zero byte marks an empty slot, so id 0 can never be held. The first empty slot is
		// filled, and false means all ten slots are taken, which the shop turns into its bag-full
		// page.
		for (int i = 0; i < inventory.length; i++) {
			if (inventory[i] == 0x0) {
				inventory[i] = (byte) item;
				return true;
			}
		}
		return false;
	}

	/*
	 * stats: 0 -level 1 -hp 2 -maxhp 3 -mp 4 -maxmp 5 -attack 6 -def 7 -xp 8
	 * -max xp 9 -weapon 10 -armor 11 -(unused) 12 -face 13 -money 14 -spellcost
	 */

	public void setStats(int level, int hp, int maxHp, int mp, int maxMp,
			int attack, int def, int xp, int maxxp, int weapon, int armor,
			int accessory, int face, int money, int spellCost) {
		// The indices follow the layout listed above; saveGame and loadGame walk the array in this
		// same order.
		stats[0] = level;
		stats[1] = hp;
		stats[2] = maxHp;
		stats[3] = mp;
		stats[4] = maxMp;
		stats[5] = attack;
		stats[6] = def;
		stats[7] = xp;
		stats[8] = maxxp;
		stats[9] = weapon;
		stats[10] = armor;
		stats[11] = accessory;
		stats[12] = face;
		stats[13] = money;
		stats[14] = spellCost;
	}

	/**
	 * Entry hook run by update() only for a positive scene number. A negative request restores the
	 * absolute scene without it, which is how the map resumes after a battle, menu or shop without
	 * reloading its images or its level.
	 */
	public void onSceneChanged(int scene) {
		switch (scene) {
		case SCENE_SPLASH:
			// updateSplash then sees requestedSplash differ from splashState, switches to state 1,
			// and later requests the title.
			requestedSplash = 1;
			break;
		case SCENE_TITLE:
			// The title can also be reached after a game over or a quit, so the splash image is
			// dropped only when coming from the splash.
			if (prevScene == SCENE_SPLASH) {
				splashImage = null;
				System.gc();
			}
			// Every map and battle image is freed before the title images load, leaving memory for
			// the title alone.
			releaseImages();
			loadImages(SCENE_TITLE);
			// requestedScreen is still 0 only on the first entry, so the picture screen shows once
			// per run and later visits open on the menu.
			if (requestedScreen == 0) {
				requestedScreen = SCREEN_PICTURE;
			} else {
				requestedScreen = SCREEN_MENU;
			}
			cursor = 0;
			break;
		case SCENE_GAME_MENU:
			// updateMap loads the game-menu background before switching here, so this case only
			// resets the menu page and cursor.
			requestedUiState = MENU_MAIN;
			cursor = 0;
			break;
		case SCENE_BATTLE:
			// Map images are not released because a battle ends by restoring the map with a
			// negative scene number, which skips SCENE_MAP's reload.
			loadImages(SCENE_BATTLE);
			// Forcing BATTLE_NONE and requesting BATTLE_CHOOSE makes updateBattle see a change
			// from NONE, which is what refills the monster's hit points for the new fight.
			battleState = BATTLE_NONE;
			requestedBattle = BATTLE_CHOOSE;
			cursor = 0;
			break;
		case SCENE_MAP:
			releaseImages();
			loadImages(SCENE_MAP);
			// With uiState 0, the next game-menu visit sees prevUiState 0 and opens with the
			// cursor on the first entry.
			uiState = 0;
			cursor = 0;
			break;
		default:
			break;
		}
	}

	/*
	 * Image Loads
	 */
	public void loadImages(int currentScene) {
		// so you know where error occurs
		int error = 0;
		// Each image is created only while its reference is null, so repeated calls load nothing
		// twice; error advances through the map groups so the printed message shows how far
		// loading got.
		try {
			switch (currentScene) {
			case SCENE_SPLASH:
				if (splashImage == null) {
					splashImage = Image.createImage("/res/plo2.png");
				}
				// In splash state 2 the image is dropped again right after the null check above,
				// so only state 1 keeps it.
				if (splashState == 2) {
					if (splashImage != null) {
						splashImage = null;
					}
				}
				break;
			case SCENE_TITLE:
				if (menuImage == null)
					menuImage = Image.createImage("/res/menu.png");
				if (popImage == null)
					popImage = Image.createImage("/res/pop.png");
				break;
			case SCENE_GAME_MENU:
				if (backgroundImage == null)
					backgroundImage = Image.createImage("/res/g0.png");
				break;
			case SCENE_BATTLE:
				if (potionImages[0] == null)
					potionImages[0] = Image.createImage("/res/ppk0.png");
				if (potionImages[1] == null)
					potionImages[1] = Image.createImage("/res/ppk1.png");
				// backImage is the battle backdrop and mapType, set by loadSnow, picks it: 0 and 1
				// share back0, 2 uses back1 and -1 uses back2. loadMap clears backImage so each
				// level gets its own.
				if (mapType == 1 || mapType == 0) {
					if (backImage == null)
						backImage = Image.createImage("/res/back0.png");
				} else if (mapType == 2) {
					if (backImage == null)
						backImage = Image.createImage("/res/back1.png");
				} else if (mapType == -1) {
					if (backImage == null)
						backImage = Image.createImage("/res/back2.png");

				}
				if (panelImage == null)
					panelImage = Image.createImage("/res/pmu.png");
				// effectImages are the three frames drawFighters steps through during an attack or
				// spell.
				for (int i = 0; i < effectImages.length; i++) {
					if (effectImages[i] == null)
						effectImages[i] = Image.createImage("/res/pactor" + i
								+ ".png");
				}
				break;
			case SCENE_MAP:
				// Map assets are numbered files, and the array lengths fix how many are loaded,
				// for example eleven actor sheets pr0 to pr10 and thirteen tiles p0 to p12.
				for (int i = 0; i < actorImages.length; i++) {
					if (actorImages[i] == null)
						actorImages[i] = Image.createImage("/res/pr" + i
								+ ".png");
				}
				error = 1;
				for (int i = 0; i < wallImages.length; i++) {
					if (wallImages[i] == null) {
						wallImages[i] = Image.createImage("/res/map/pw" + i
								+ ".png");
					}
				}
				error = 2;
				for (int i = 0; i < tileImages.length; i++) {
					if (tileImages[i] == null) {
						tileImages[i] = Image.createImage("/res/map/p" + i
								+ ".png");
					}
				}
				error = 3;
				for (int i = 0; i < blockImages.length; i++) {
					if (blockImages[i] == null) {
						blockImages[i] = Image.createImage("/res/map/pb" + i
								+ ".png");
					}
				}
				error = 4;
				for (int i = 0; i < bigBlockImages.length; i++) {
					if (bigBlockImages[i] == null) {
						bigBlockImages[i] = Image.createImage("/res/map/pbr"
								+ i + ".png");
					}
				}
				error = 100;
				if (mapObjectImage == null)
					mapObjectImage = Image.createImage("/res/map/pbm.png");
				error = 5;
				if (faceImage == null)
					faceImage = Image.createImage("/res/ppkhe.png");

				error = 6;
				break;
			}
		} catch (IOException e) {
			System.err.print("ImageErr: " + e + " " + currentScene + "  "
					+ error);
		}
	}

	/**
	 * Rebuilds every per-level table from the resource named by the level number, in the order the
	 * file stores them. It must run before placeMonsters and placeSprites, which read spawnIds and
	 * mapData.
	 */
	public void loadMap(int map) {
		// The old map's battle backdrop is dropped, so the next battle loads this map's.
		backImage = null;
		try {
			// Weather and the backdrop type are chosen first and in a separate try, so a missing
			// snow resource does not stop the map from loading.
			loadSnow(map);
		} catch (Exception e) {
			System.out.println("Teffect:  " + e);
		}
		InputStream is = getClass().getResourceAsStream("/res/map/" + map);
		try {
			// The first byte is the column count and the second the row count, so mapData is
			// indexed [row][column]. Bytes are unsigned in the file; the cast turns values above
			// 127 negative, and the drawing code treats a negative tile as the mirrored form of
			// its absolute value.
			int cols = is.read();
			mapData = new byte[is.read()][cols];
			for (int i = 0; i < mapData.length; i++) {
				for (int k = 0; k < mapData[0].length; k++) {
					mapData[i][k] = (byte) is.read();
				}
			}
			// Two wall strips, each a count byte followed by wall image indices, which
			// drawMapSprites lays along two map edges.
			mapWallsA = new byte[is.read()];
			for (int i = 0; i < mapWallsA.length; i++) {
				mapWallsA[i] = (byte) is.read();
			}
			mapWallsB = new byte[is.read()];
			for (int i = 0; i < mapWallsB.length; i++) {
				mapWallsB[i] = (byte) is.read();
			}
			// Each trigger row has triggerWidth bytes, as isBlocked reads them: [0] the level it
			// belongs to, [1] the level to load, [2..4] the start column, row and facing frame,
			// and [5..10] three column and row pairs.
			int triggerWidth = is.read();
			triggerTable = new byte[is.read()][triggerWidth];
			for (int i = 0; i < triggerTable.length; i++) {
				for (int k = 0; k < triggerTable[0].length; k++) {
					triggerTable[i][k] = (byte) is.read();
				}
			}
			// isBlocked treats any tile whose absolute value appears in this list as impassable.
			blockedIds = new byte[is.read()];
			for (int i = 0; i < blockedIds.length; i++) {
				blockedIds[i] = (byte) is.read();
			}
			// Spawn ids select rows of spawnTable for NPCs and rows of monsterStats for monsters.
			spawnIds = new byte[is.read()];
			for (int i = 0; i < spawnIds.length; i++) {
				spawnIds[i] = (byte) is.read();
			}
			// This last byte indexes mapTiles and picks the battle floor that drawTileMap draws.
			currentMap = is.read();
			is.close();
		} catch (Exception e) {
			System.out.println("ReadMapError: " + e);
		}
	}

	/**
	 * Drops every image reference except backgroundImage and backImage, then asks for garbage
	 * collection so the next scene's images have room.
	 */
	public void releaseImages() {
		if (splashImage != null)
			splashImage = null;
		if (popImage != null)
			popImage = null;
		if (menuImage != null)
			menuImage = null;
		for (int i = 0; i < wallImages.length; i++) {
			if (wallImages[i] != null)
				wallImages[i] = null;
		}
		for (int i = 0; i < actorImages.length; i++) {
			if (actorImages[i] != null)
				actorImages[i] = null;
		}
		for (int i = 0; i < tileImages.length; i++) {
			if (tileImages[i] != null)
				tileImages[i] = null;
		}
		for (int i = 0; i < blockImages.length; i++) {
			if (blockImages[i] != null)
				blockImages[i] = null;
		}
		for (int i = 0; i < bigBlockImages.length; i++) {
			if (bigBlockImages[i] != null)
				bigBlockImages[i] = null;
		}
		if (mapObjectImage != null)
			mapObjectImage = null;
		if (faceImage != null)
			faceImage = null;
		if (potionImages[0] != null)
			potionImages[0] = null;
		if (potionImages[1] != null)
			potionImages[1] = null;
		if (panelImage != null)
			panelImage = null;
		for (int i = 0; i < effectImages.length; i++) {
			if (effectImages[i] != null)
				effectImages[i] = null;
		}
		System.gc();
	}

	// Key codes of the arrow keys and soft keys
	public static final int KEY_UP_ARROW = -1;

	public static final int KEY_DOWN_ARROW = -2;

	public static final int KEY_LEFT_ARROW = -3;

	public static final int KEY_RIGHT_ARROW = -4;

	// Left Softkey
	public static final int KEY_SOFTKEY1 = -6;

	// Right Softkey
	public static final int KEY_SOFTKEY2 = -7;

	public static final int KEY_SEND = -10;

	public static final int KEY_END = -11;

	public static final int KEY_SOFTKEY3 = -5;

	/**
	 * Number of entries in stats; setStats covers indices 0 to 14, and saveGame and loadGame loop
	 * over stats.length.
	 */
	private final static int STAT_COUNT = 15;
	/**
	 * The title picture screen counts FADE_STEPS * 3 = 15 ticks, about a second at the loop's 67
	 * ms wait, before showing the menu.
	 */
	private final static int FADE_STEPS = 5;
	/**
	 * Map cells are 16 pixels wide and 8 high in the isometric projection, so vertical steps use
	 * 8.
	 */
	private final static int TILE_SIZE = 16;
	private final static int ROUND_RADIUS = 8;
	/**
	 * Player sheets are cut into 17x30 frames. NPCs and monsters with spawn ids below 100 use
	 * 17x28, and ids of 100 or more use 19x32; updateMap turns only 17x28 sprites to face the
	 * player.
	 */
	private final static int SPRITE_W = 17;
	private final static int SPRITE_H = 30;
	private final static int SPRITE_W_SMALL = 17;
	private final static int SPRITE_H_SMALL = 28;
	private final static int SPRITE_W_LARGE = 19;
	private final static int SPRITE_H_LARGE = 32;
	/**
	 * Number of rows, buy and sell, on the shop's first page.
	 */
	private final static int OPTION_COUNT = 2;
	/**
	 * BATTLE_HALF and BATTLE_ROWS serve only as vertical offsets in battle drawing.
	 */
	private final static int BATTLE_HALF = 32;
	private final static int BATTLE_ROWS = 15;
	/**
	 * Counts ticks of the attack and spell animation; updateBattle increments it and drawFighters
	 * resets it after the third frame.
	 */
	private int animStep = 0;
	// Game menu states (uiState)
	private final static int MENU_MAIN = 1;
	private final static int MENU_ITEMS = 2;
	private final static int MENU_SYSTEM = 3;
	private final static int MENU_STATUS = 4;
	private final static int MENU_ITEM = 5;
	private final static int MENU_SAVED = 6;
	// Title screens (screenState)
	private final static int SCREEN_MENU = 1;
	private final static int SCREEN_LOADING = 2;
	private final static int SCREEN_ABOUT = 3;
	private final static int SCREEN_HELP = 4;
	private final static int SCREEN_EXIT = 5;
	private final static int SCREEN_PICTURE = 6;
	private final static int SCREEN_STORY = 11;
	// Scene 1 - splash logo
	private final static int SCENE_SPLASH = 1;
	// Scene 2 - title menu
	private final static int SCENE_TITLE = 2;
	// Scene 3 - Game menu
	private final static int SCENE_GAME_MENU = 3;
	// Scene 4 - battle
	private final static int SCENE_BATTLE = 4;
	// Scene 5 - shop
	private final static int SCENE_SHOP = 5;
	// Scene 6 - victory
	private final static int SCENE_VICTORY = 6;
	// Scene 7 - exploration
	private final static int SCENE_MAP = 7;
	/**
	 * CHOOSE waits for a command; ATTACK and MAGIC animate, then RESOLVE applies the damage and
	 * moves to MONSTER_TURN, whose own RESOLVE hurts the player and returns to CHOOSE. WON, LOST,
	 * FLEE_FAILED and HOLY_WATER are message screens that wait for a key, and NONE only marks a
	 * fresh battle.
	 */
	private final static int BATTLE_NONE = 0;
	private final static int BATTLE_CHOOSE = 1;
	private final static int BATTLE_ATTACK = 2;
	private final static int BATTLE_MONSTER_TURN = 3;
	private final static int BATTLE_MAGIC = 4;
	private final static int BATTLE_ITEMS = 5;
	private final static int BATTLE_WON = 6;
	private final static int BATTLE_LOST = 7;
	private final static int BATTLE_FLEE_FAILED = 8;
	private final static int BATTLE_RESOLVE = 9;
	private final static int BATTLE_HOLY_WATER = 10;
	/**
	 * Item kinds as stored in itemTable column 1; useItem equips kinds 1 and 2 and consumes kinds
	 * 3 and 4.
	 */
	private final static int ITEM_WEAPON = 1;
	private final static int ITEM_ARMOUR = 2;
	private final static int ITEM_HP = 3;
	private final static int ITEM_MP = 4;

	/**
	 * shopState 0 is the buy/sell choice; these values name the later pages.
	 */
	private final static int SHOP_BUY = 1;
	private final static int SHOP_SELL = 2;
	private final static int SHOP_BAG_FULL = 3;
	// Index in menuItems of the title menu's first entry
	private final static int TITLE_ITEMS = 5;
	Image backgroundImage;
	/**
	 * The story screen shows these one per row and scrolls them upward; the number of lines also
	 * decides when scrolling ends.
	 */
	String[] storyLines = {
	"阿拉丁从小和母亲生活", "在一起，过着清苦的日", "子，一直到遇见一个自",
			"称是他的叔叔的人。那", "个家伙为了得到神灯，", "把阿拉丁骗到一个山洞",
			"里，差点害死阿拉丁，", "幸亏在危急关头，灯神", "的出现将阿拉丁解救，",
			"但是最后又被这个坏家", "伙把神灯骗走，整个游", "戏围绕阿拉丁勇夺神灯", "的过程展开了。阿拉丁",
			"虽是市井的小人物，却", "有着人性珍贵的本质，", "靠自己的力量克服内心",
			"障碍，诚实勇敢地面对", "自己，最终赢得公主的", "芳心。" };
	/**
	 * Entries 0 to 2 label the in-game menu; entries from TITLE_ITEMS on form the title menu,
	 * shown one at a time by cursor.
	 */
	private final static String[] menuItems = { "状态", "物品", "系统", "攻击", "逃跑",
			"开始", "进度", "关于", "帮助", "退出" };
	/**
	 * Labels for the four battle commands, indexed by the battle cursor 0 to 3.
	 */
	private final static String[] actionNames = { "雷击", "连续雷击", "物品", "逃跑" };
	/**
	 * NPC speech, indexed by a sprite's dialogue value and by shopData column 2 for the shop
	 * greeting; drawDialog pages each entry ten characters per line.
	 */
	private final static String[] dialogues = {
			"商人：需要什么，我这很便宜，进来看看吧！",
			"阿拉丁：妈妈，我要和叔叔一起去找神灯，您自己在家要小心呀！阿拉丁的妈妈:我的好孩子，路上要小心！",
			"卡诺:不知死活的年青人，竟然敢到这儿来。想得到神灯吗？那要先打败我！阿拉丁：好我就不客气了！",
			"妈妈：儿子，你终于来了，谢天谢地！我终于可以回家了。",
			"泰锐:还算你有点本事，但是你的运气不好，遇到了我，明年的今天就是你的忌日！阿拉丁：好狂的口气，叫你尝尝我的厉害！",
			"商人：很高兴在这见到你，看看我的宝物吧！",
			"魔法师:勇敢的少年，你是唯一适合去寻找神灯的人。如果找到以后我会给你很高的报酬。阿拉丁：叔叔，难道你不和我一起去吗？",
			":听说我们邻近的城市有一位年轻貌美的姑娘。阿拉丁：你说的是我的心中女神吧！",
			"魔法师：有一个愚蠢的挑战者，你会死的很惨的。阿拉丁：无论如何我都要找到神灯。",
			"阿拉丁:终于找到我心目中的女神了，你愿意和我共渡余生吗？公主：当然愿意。我知道你是善良的孩子，把你的妈妈也接来吧和我们一起生活吧。阿拉丁：好的。我现在就去接妈妈。",
			"居民:才华冠群，身怀绝技，品性出众，你像一颗明亮的宝珠，无论在什么地方，人们都能看到你熠熠的光辉。",
			"玛利:听说他不是你的叔叔，因为你的叔叔在很多年前就已经去世了。他是一位邪恶的魔法师，他要利用你得到神灯。",
			"老婆婆:你的妈妈被你的叔叔带走了，让你带着神灯去找她。", "居民:新年快乐！好美丽的雪景但是气温也很低，要注意身体呀。",
			"斯卡雷:小子，竟然想独吞神灯。叔叔很生气，后果很严重！", "商店" };
	/**
	 * Indexed by itemTable column 3, not by item id.
	 */
	private final static String[] itemNames = { "短杖", "轻型甲", "生命恢复（小）",
			"魔法恢复（小）", "生命恢复（大）", "魔法恢复（大）", "权杖", "重型甲", "长棍", "武士甲",
			"紫榆之杖", "铜铠甲", "魔法杖", "金铠甲", "贵族魔杖", "贵族法衣", "圣洁泉水" };
	/**
	 * Row layout: [0] spawn id (100 or more selects the 19x32 size) and [1] the number of
	 * variants, then nine bytes per variant starting at 2 + 9*b. Offset 0 is the minimum
	 * eventStage; offsets 2 to 8 are the column, row, starting frame, actor image, dialogue index,
	 * eventStage increment and shop flag. Columns and rows are in cells and doubled when placed.
	 */
	private final static byte[][] spawnTable = { { 1, 1, 1, 0, 2, 3, 2, 1, 0,
			(byte) 0, 1 }, { 2, 1, 1, 0, 9, 8, 3, 3, 6, (byte) 0, (byte) 0 },
			{ 3, 1, 1, 0, 10, 18, 0, 2, 1, (byte) 0, (byte) 0 },
			{ 4, 2, 2, 0, 9, 8, 3, 5, 9, 1, 0, 3, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ 5, 1, 1, 0, 5, 5, 2, 2, 10, (byte) 0, (byte) 0 },
			{ 6, 1, 1, 0, 5, 5, 2, 2, 12, (byte) 0, (byte) 0 },
			{ 7, 1, 1, 0, 9, 8, 0, 3, 13, (byte) 0, (byte) 0 },
			{ 8, 1, 1, 0, 3, 2, 0, 2, 3, (byte) 0, (byte) 0 },
			{ 101, 2, 1, 0, 17, 1, 0, -8, 2, 1, 0, 2, -1, -1, -1, -1, -1, -1,
					-1, -1 },
			{ 102, 2, 3, 0, 13, 1, 0, -9, 4, 1, 0, 4, -1, -1, -1, -1, -1, -1,
					-1, -1 },
			{ 103, 2, 4, 0, 5, 5, 0, -10, 8, 1, 0, 5, -1, -1, -1, -1, -1, -1,
					-1, -1 } };

	/**
	 * Three battle floors of 5 rows by 6 columns, chosen by currentMap. Values 1 to 60 index
	 * tileImages at value-1, 61 and up index blockImages at value-61, and negative values draw the
	 * tile mirrored.
	 */
	private final static byte[][][] mapTiles = { { { 61, 3, 3, 3, 3, 61 },
			{ 3, 4, 4, 4, 4, 3 }, { 3, 4, 3, 3, 4, 3 }, { 3, 4, 4, 4, 4, 3 },
			{ 61, 3, 3, 3, 3, 61 } }, { { 5, 5, 5, 5, 5, 5 },
			{ 5, 6, 5, 5, 6, 5 }, { 5, 6, 6, 6, 6, 5 }, { 5, 6, 5, 5, 6, 5 },
			{ 5, 5, 5, 5, 5, 5 } }, { { 70, 7, 7, 7, 7, 70 },
			{ 7, 7, 7, 7, 7, 7 }, { 7, 7, 7, 7, 7, 7 }, { 7, 7, 7, 7, 7, 7 },
			{ 70, 7, 7, 7, 7, 70 } } };
	/**
	 * A single shop row: column 2 is the greeting's dialogues index, and the items for sale start
	 * at column 3, so the buy cursor runs from 0 to length-4 = 13 over fourteen items.
	 */
	private final static byte[][] shopData = { { 1, 0, 15, 2, 3, 4, 5, 6, 7, 8,
			9, 10, 11, 12, 13, 14, 15 } };
	/**
	 * Row layout: [0] the id matched against spawnIds, where ids at or below -100 are bosses that
	 * cannot be fled and are drawn as whole images; [1] the HUD face frame; [3..5] a fixed column,
	 * row and frame, or -1 for a random open cell; [6] hit points, [7] attack, [8] defence, [9]
	 * experience, [10] gold and [12] the actor image index.
	 */
	private final static short[][] monsterStats = {
			{ -1, 1, 0, -1, -1, -1, 2, 2, 12, 10, 10, 0, 4 },
			{ -2, 2, 0, -1, -1, -1, 2, 2, 16, 25, 30, 0, 6 },
			{ -3, 3, 0, -1, -1, -1, 3, 3, 20, 40, 50, 0, 7 },
			{ -101, 5, 0, -1, -1, -1, 5, 3, 30, 100, 100, 0, 8 },
			{ -102, 6, 0, -1, -1, -1, 6, 4, 35, 150, 150, 0, 9 },
			{ -103, 4, 0, -1, -1, -1, 8, 6, 45, 200, 200, 0, 10 } };
	// item type power name sale
	private final static byte[][] itemTable = { { 12, 1, 14, 12, 20 },
			{ 0, 0, 0, 0, 0 }, { 1, 2, 2, 1, 3 }, { 2, 3, 20, 2, 2 },
			{ 3, 4, 15, 3, 3 }, { 4, 3, 50, 4, 6 }, { 5, 4, 50, 5, 5 },
			{ 6, 1, 8, 6, 8 }, { 7, 2, 4, 7, 7 }, { 8, 1, 10, 8, 10 },
			{ 9, 2, 6, 9, 12 }, { 10, 1, 30, 10, 90 }, { 11, 2, 8, 11, 22 },
			{ 13, 2, 10, 13, 32 }, { 14, 1, 18, 14, 50 }, { 15, 2, 15, 15, 66 },
			{ 16, 0, 0, 16, 0 }, { 17, 1, 5, 0, 4 } };

	// horizontal offsets
	private byte[] tileOffsetXA = { 0, 0, 0, TILE_SIZE, TILE_SIZE, 0, 0, 1,
			TILE_SIZE, TILE_SIZE, -32, TILE_SIZE, -2, 0, 0, 0, TILE_SIZE,
			TILE_SIZE };
	// horizontal offsets
	private byte[] tileOffsetXB = { 0, -TILE_SIZE, -TILE_SIZE, 0, 0, 0,
			-TILE_SIZE, -TILE_SIZE, 0, -1, 0, 0, -TILE_SIZE, -TILE_SIZE,
			-TILE_SIZE, 0, 0, 5 };
	// vertical offsets
	private byte[] tileOffsetYA = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };
	/**
	 * Vertical offset subtracted for mirrored large map objects in drawMap, paired with
	 * tileOffsetXB; the A arrays serve the unmirrored ones.
	 */
	private byte[] tileOffsetYB = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };
	/**
	 * Per-image nudges for small map objects from blockImages in drawMap, indexed by tile value
	 * minus 61: X and Y for plain objects, X2 and Y2 for mirrored ones.
	 */
	private byte[] objOffsetX = { 0, 0, -4, -11, -8, 0, 0, 0, 0, 0, -3 };
	private byte[] objOffsetY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private byte[] objOffsetX2 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private byte[] objOffsetY2 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// Fonts
	public final static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * textFont fixes the story line height, which also decides when the story has finished
	 * scrolling.
	 */
	public final static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * run() loops only while this field names the running thread, so replacing it ends the loop;
	 * volatile makes the change visible to that thread.
	 */
	public volatile Thread gameThread;
	// 随机数
	private Random random = new Random();
	// 存档文件
	private RecordStore saveStore;
	/**
	 * Wall strip images, indexed by the values in mapWallsA and mapWallsB.
	 */
	private Image[] wallImages = new Image[3];
	// 人物移动图像
	private Image[] actorImages = new Image[11];
	// 地图背景
	private Image[] tileImages = new Image[13];
	// 地图小块
	private Image[] blockImages = new Image[11];
	// 地图大块
	private Image[] bigBlockImages = new Image[18];
	private Image mapObjectImage;
	private Image splashImage;
	private Image menuImage;
	private Image[] potionImages = new Image[2];
	// 战斗界面背景
	private Image backImage;
	// 菜单或者菜单背景
	private Image popImage;
	private Image faceImage;
	private Image[] effectImages = new Image[3];
	private Image panelImage;
	/**
	 * hideNotify clears this in the playing scenes; while it is false, update only watches for the
	 * right soft key and paint shows the pause screen.
	 */
	private boolean running = true;
	/**
	 * Turned off on exit so the loop stops repainting.
	 */
	private boolean repaintEnabled = true;
	// 状态计数器
	private int fadeCounter;
	private int screenWidth;
	private int screenHeight;
	private int currentMap;
	/**
	 * Story progress: 1 for a new game, raised by a talking NPC's increment. It gates spawnTable
	 * variants, and stages 2, 4 and 5 start the boss fights.
	 */
	private int eventStage;
	/**
	 * [0] is the inventory slot picked in the item menu and [1] its itemTable row; -1 means
	 * nothing is picked.
	 */
	private byte[] selectedSlots = new byte[2];
	/**
	 * Camera position in half-cell units, set by updateCamera on each map tick and read by all map
	 * drawing; being static, it is shared by every instance.
	 */
	public static int camX;
	public static int camY;
	private int blinkTick;
	// 场景变量
	private int scene;
	private int nextScene;
	private int prevScene;
	private int splashState;
	private int requestedSplash;
	// UI状态
	private int uiState;
	private int requestedUiState;
	private int prevUiState;

	private int requestedBattle;
	private int battleState;
	private int prevBattleState;
	private int requestedScreen;
	private int screenState;
	private int prevScreen;
	/**
	 * 0 is the buy/sell choice; the loading screen resets it so a shop visit starts there.
	 */
	private int shopState;
	private int shopIndex;
	/**
	 * Index of the sprite being talked to, or -1; savedFrame keeps its frame so the frame can be
	 * restored after the sprite turned to face the player.
	 */
	private int talkSprite;
	private int savedFrame;
	/**
	 * textPage is the first ten-character line shown in the dialogue box and textPageCount the
	 * index of the last line; updateMap sets both.
	 */
	private int textPage;
	private int textPageCount;
	private int dirStride;
	/**
	 * currentLevel is the level loaded; making nextLevel differ makes updateMap load it on its
	 * next tick, with the player at startCol, startRow and frame startDir.
	 */
	private int currentLevel;
	private int nextLevel;
	private int startCol;
	private int startRow;
	private int startDir;
	/**
	 * Sprite slot of the monster in the current fight; the won state frees it.
	 */
	private int interactTarget;
	/**
	 * Row of monsterStats for the current fight; monsterHp is that monster's remaining hit points.
	 */
	private int monsterIndex;
	private int monsterHp;
	private int storyY;
	/**
	 * One selection index shared by every menu; each state change resets or restores it.
	 */
	private int cursor;
	/**
	 * Set by drawMapSprites as its base drawing position.
	 */
	int mapOffsetX;
	int mapOffsetY;

	// 物体
	private Sprite[] sprites = new Sprite[15];
	/**
	 * Key codes are kept as bytes; the negative arrow and soft-key codes and the digit codes all
	 * fit.
	 */
	private byte[] keyBuffer = new byte[4];
	private byte[][] triggerTable;
	private byte[] mapWallsA;
	private byte[] mapWallsB;
	/**
	 * Map cells as [row][column]; sprites use half-cell coordinates, two per cell.
	 */
	private byte[][] mapData;

	private byte[] blockedIds;
	private byte[] spawnIds;
	private int[] stats = new int[STAT_COUNT];
	/**
	 * Ten bag slots holding item ids; 0 means empty.
	 */
	private byte[] inventory = new byte[10];

	int[] textBox = new int[4];
	final static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * drawWrappedText breaks lines at each '&' in this text.
	 */
	String aboutText = 
	 "                  关于&示例公司：阿拉丁神灯&版本号：200_1.0&发行：示例公司&游戏功略：手机访问&      games.example&制作：示例软件  &      www.studio.example&客服联系人：张三&客服电话:0000000000&客服E-mail：support@mail.example&                                               返回";
	/**
	 * Holds the result of drawWrappedText from the last about or help paint; updateScreen lets the
	 * cursor move down only while it is true.
	 */
	boolean canScrollDown;
	String helpText = 
	 "                 帮助&游戏描述：阿拉丁从小和母亲生活在一起，过着清苦的日子，一直到遇见一个自称是他的叔叔的人。那个家伙为了得到神灯，"
			+ "把阿拉丁骗到一个山洞里，差点害死阿拉丁，幸亏在危急关头，灯神的出现将阿拉丁解救，但是最后又被这个坏家伙把神灯骗走，整个"
			+ "游戏围绕阿拉丁勇夺神灯的过程展开了。阿拉丁虽是市井的小人物，却有着人性珍贵的本质，靠自己的力量克服内心障碍，诚实勇敢"
			+ "地面对自己，最终赢得公主的芳心。 &游戏规则： 游戏中通过打怪升级,只有打死大怪才可过关.打关底大怪之前必须先和大怪说话.&"
			+ "游戏操作方法: 游戏过程中1，3，7，9键控制人物移动，5键为攻击键和对话键，左软键为确定键，右弹出菜单，查看菜单内容时左软键确定，右软键返回。&"
			+ "                                 返回";
	boolean started;
	/**
	 * loadSnow sets it per level: 0 or 1 for maps below 6, 2 for maps 6 to 10, -1 above. paint
	 * overlays static for 0 and specks for 2, and loadImages picks the battle backdrop from it.
	 */
	byte mapType;
	/**
	 * Three snow layers: positions, fixed widths and heights, a palette from layer byte values to
	 * 16-bit colours, and the pixel arrays that loadSnow fills.
	 */
	int[] snowX = new int[3];
	int[] snowY = new int[3];
	
	int[] snowW = { 99, 80, 48 };
	int[] snowH = { 59, 69, 51 };
	short[] snowPalette = { 0, 0, (short) 0x5000 };
	short[][] snowPixels = new short[3][];
	byte[][] snowData = new byte[3][];

	/**
	 * Runs on the event thread and sets both the pending-press and the hold byte; synchronizing
	 * with updateKeys keeps a press from being lost between the copy and the clear.
	 */
	public synchronized void keyPressed(int keyCode) {
		keyBuffer[2] = (byte) keyCode;
		keyBuffer[3] = (byte) keyCode; 
	}

	/**
	 * Only the hold byte is cleared, so a tap released before the next tick is still seen once as
	 * a press.
	 */
	public void keyReleased(int keyCode) {
		keyBuffer[3] = 0;
	}

	// [0] key pressed this tick, [1] key held, [2] pending press, [3] current hold
	public synchronized void updateKeys() {
		// run() calls this once per tick before update, so every handler in a tick sees the same
		// keys. The pending press is cleared so each press acts once, while the hold byte persists
		// for walking.
		keyBuffer[0] = keyBuffer[2];
		keyBuffer[1] = keyBuffer[3];
		keyBuffer[2] = 0;
	}

	/**
	 * Reads this.uiState, which updateUi has just set to the same value as the argument.
	 */
	public void onUiStateChanged(int uiState) {
		switch (this.uiState) {
		case MENU_MAIN:
			// Coming back from a sub-page puts the cursor on the entry that opened it: 0 for
			// status, 1 for items, 2 for system.
			if (prevUiState == 0 || prevUiState == MENU_STATUS) {
				cursor = 0;
			} else if (prevUiState == MENU_ITEMS) {
				// sent from List Items
				cursor = 1;
			} else if (prevUiState == MENU_SYSTEM) {
				cursor = 2;
			}
			break;
		case MENU_ITEMS:
			// Returning from the single-item page keeps the cursor on the slot that was picked,
			// and the selection is then cleared.
			if (selectedSlots[0] != -1) {
				cursor = selectedSlots[0];
			} else {
				cursor = 0;
			}
			selectedSlots[0] = -1;
			selectedSlots[1] = -1;
			break;
		case MENU_SYSTEM:
			cursor = 0;
			break;
		case MENU_STATUS:
			cursor = 0;
			break;
		case MENU_ITEM:
			cursor = 0;
			break;
		}
	}

	public void moveCursorUp(int min) {
		// Stops at min instead of wrapping; moveCursorDown likewise stops at max, so a three-entry
		// list uses bounds 0 and 2.
		cursor = cursor != min ? --cursor : cursor;
	}

	public void moveCursorDown(int max) {
		cursor = cursor != max ? ++cursor : cursor;
	}

	/**
	 * Per-tick handler of the in-game menu; a page change runs onUiStateChanged before keys are
	 * handled on the new page.
	 */
	public void updateUi() {
		if (uiState != requestedUiState) {
			prevUiState = uiState;
			uiState = requestedUiState;
			// A negative request would switch to its absolute value without running the entry
			// hook.
			if (uiState > 0) {
				onUiStateChanged(uiState);
			} else {
				uiState = Math.abs(uiState);
			}
		}
		switch (uiState) {
		case MENU_MAIN:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				moveCursorDown(2);
			} else if (keyBuffer[0] == KEY_SOFTKEY2) {
				// Returns to the scene that opened the menu with a negative number, so the map
				// resumes without reloading.
				nextScene = -prevScene;
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				if (cursor == 0) {
					requestedUiState = MENU_STATUS;
				} else if (cursor == 1) {
					requestedUiState = MENU_ITEMS;
				} else if (cursor == 2) {
					requestedUiState = MENU_SYSTEM;
				}
			}
			break;
		case MENU_ITEMS:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				moveCursorDown(inventory.length - 1);
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				// Empty slots and holy water (itemTable row 16) cannot be opened, so select does
				// nothing on them.
				if (inventory[cursor] == 0
						|| inventory[cursor] == itemTable[16][0]) {

				} else {
					selectedSlots[0] = (byte) cursor;
					// The last itemTable row with the slot's id becomes the selection that the
					// item page reads.
					for (int i = 0; i < itemTable.length; i++) {
						if (inventory[cursor] == itemTable[i][0]) {
							selectedSlots[1] = (byte) i;
						}
					}
					requestedUiState = MENU_ITEM;
				}
			} else if (keyBuffer[0] == KEY_SOFTKEY2) {
				requestedUiState = MENU_MAIN;
			}
			break;
		case MENU_SYSTEM:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				moveCursorDown(2 - 1);
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				if (cursor == 0) {
					// Only a successful save shows the confirmation; after a failure the system
					// page stays open.
					if (saveGame()) {
						requestedUiState = MENU_SAVED;
					}
				} else if (cursor == 1) {
					// Quitting wipes stats, bag and progress before returning to the title.
					resetGame();
					nextScene = SCENE_TITLE;
				}
			} else if (keyBuffer[0] == KEY_SOFTKEY2) {
				requestedUiState = MENU_MAIN;
			}
			break;
		case MENU_STATUS:
			if (keyBuffer[0] == KEY_SOFTKEY2) {
				requestedUiState = MENU_MAIN;
			}
			break;
		case MENU_ITEM:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				moveCursorDown(2 - 1);
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				if (cursor == 0) {
					// useItem may equip, restore or do nothing; in each case the list is shown
					// again.
					useItem(selectedSlots[0]);
					requestedUiState = MENU_ITEMS;
				} else if (cursor == 1) {
					clearSlot(selectedSlots[0]);
					requestedUiState = MENU_ITEMS;
				}
			} else if (keyBuffer[0] == KEY_SOFTKEY2) {
				requestedUiState = MENU_ITEMS;
			}
			break;
		case MENU_SAVED:
			if (keyBuffer[0] != 0) {
				requestedUiState = MENU_SYSTEM;
			}
			break;
		}
	}

	/**
	 * Pauses only the battle, shop, victory and map scenes; the splash, title and game menu keep
	 * running.
	 */
	public void hideNotify() {
		if (scene > SCENE_GAME_MENU)
			running = false;
	}

	/**
	 * Called once per tick by run(). A request made in one tick is committed at the start of the
	 * next, before dispatch.
	 */
	public void update() {
		if (running) {
			if (scene != nextScene) {
				prevScene = scene;
				scene = nextScene;
				// Example: leaving the map (7) for the menu sets prevScene to 7, and leaving the
				// menu requests -7, which becomes 7 again without onSceneChanged. While nextScene
				// stays negative this branch repeats every tick, leaving prevScene equal to the
				// restored scene.
				if (scene > 0) {
					onSceneChanged(scene); // this changes our state.
				} else {
					scene = Math.abs(scene);
				}

			}
		
			switch (scene) {
			case SCENE_SPLASH:
				updateSplash();
				break;
			case SCENE_TITLE:
				updateScreen();
				break;
			case SCENE_GAME_MENU:
				updateUi();
				break;
			case SCENE_BATTLE:
				updateBattle();
				break;
			case SCENE_SHOP:
				updateShop();
				break;
			case SCENE_VICTORY:
				updateVictory();
				break;
			case SCENE_MAP:
				updateMap();
				break;
			}
		} else if (keyBuffer[0] == KEY_SOFTKEY2) {
			running = true;
		}
	}

	
	public void updateVictory() {
		// Any key after the ending wipes the game and returns to the title.
		if (keyBuffer[0] != 0) {
			resetGame();
			nextScene = SCENE_TITLE;
		}
	}

	
	public void paintVictory(Graphics grap) {
		// Nested rounded rectangles in brown, black, grey, white and dark grey form a bevelled
		// frame, a pattern reused by the battle, dialogue and shop panels. Each line of text is
		// drawn in black and then in white, centred on x 88, half of a 176-pixel screen.
		grap.setColor(0x584302);
		grap.fillRoundRect(22, 21, screenWidth - 43, 80, ROUND_RADIUS,
				ROUND_RADIUS);
		grap.setColor(0x000000);
		grap.drawRoundRect(24, 23, screenWidth - 47, 76, ROUND_RADIUS,
				ROUND_RADIUS);
		grap.setColor(0xa0a0a0);
		grap.drawRoundRect(23, 22, screenWidth - 45, 78, ROUND_RADIUS,
				ROUND_RADIUS);
		grap.setColor(0xF8F8F8);
		grap.drawRoundRect(22, 21, screenWidth - 43, 80, ROUND_RADIUS,
				ROUND_RADIUS);
		grap.setColor(0x505050);
		grap.drawRoundRect(21, 20, screenWidth - 41, 82, ROUND_RADIUS,
				ROUND_RADIUS);
		grap.setColor(0x000000);
		grap.drawString("恭喜您通关", 88, 40, Graphics.TOP | Graphics.HCENTER);
		grap.drawString("神灯属于阿拉丁！", 88, 55, Graphics.TOP | Graphics.HCENTER);
		grap.drawString("按任意键退出", 88, 70, Graphics.TOP | Graphics.HCENTER);

		grap.setColor(0xFFFFFF);
		grap.drawString("恭喜您通关", 88, 41, Graphics.TOP | Graphics.HCENTER);
		grap.drawString("神灯属于阿拉丁！", 88, 55, Graphics.TOP | Graphics.HCENTER);
		grap.drawString("按任意键退出", 88, 71, Graphics.TOP | Graphics.HCENTER);

	}

	
	/**
	 * For each spawn id of the level, finds its spawnTable row and fills the first free sprite
	 * slot from 1 with that NPC.
	 */
	public void placeSprites() {
		for (int i = 0; i < spawnIds.length; i++) {
			for (int a = 0; a < spawnTable.length; a++) {
				if (spawnIds[i] == spawnTable[a][0]) {
					for (int k = 1; k < sprites.length; k++) {
						if (sprites[k].frame == -1) {
							// Every variant whose minimum eventStage has been reached is applied
							// in turn to the same slot, so the last qualifying one wins. Example:
							// row id 4 at eventStage 2 places variant 0 at cell (9, 8); at
							// eventStage 3 variant 1 also qualifies and overwrites it. If no
							// variant qualifies, the slot keeps frame -1 and stays free.
							for (int b = 0; b < spawnTable[a][1]; b++) {
								if (eventStage >= spawnTable[a][2 + b * 9]) {

									// Ids below 100 get the 17x28 size that turns to face the
									// player, and ids of 100 or more get 19x32; both pass type 1,
									// which clearNpcs later matches, with the image, dialogue,
									// event increment and shop flag.
									if (spawnTable[a][0] < 100) {
										sprites[k]
												.setup(spawnTable[a][2 + b * 9 + 2] * 2,
														spawnTable[a][2 + b * 9 + 3]
																* 2,
														SPRITE_W_SMALL,
														SPRITE_H_SMALL,
														spawnTable[a][2 + b * 9 + 4],
														new byte[] { 0, 1, 2, 3 });
										sprites[k]
												.setInfo(
														1,
														spawnTable[a][2 + b * 9 + 5],
														spawnTable[a][2 + b * 9 + 6],
														spawnTable[a][2 + b * 9 + 7],
														spawnTable[a][2 + b * 9 + 8]);
									} else {
										sprites[k]
												.setup(spawnTable[a][2 + b * 9 + 2] * 2,
														spawnTable[a][2 + b * 9 + 3]
																* 2,
														SPRITE_W_LARGE,
														SPRITE_H_LARGE,
														spawnTable[a][2 + b * 9 + 4],
														new byte[] { 0, 1, 2, 3 });
										sprites[k]
												.setInfo(
														1,
														spawnTable[a][2 + b * 9 + 5],
														spawnTable[a][2 + b * 9 + 6],
														spawnTable[a][2 + b * 9 + 7],
														spawnTable[a][2 + b * 9 + 8]);
									}
								}
							}
							// Setting both loop counters to their limits ends the slot search and
							// the row search, so each spawn id takes at most one slot.
							k = sprites.length;
							a = spawnTable.length;
						}
					}
				}
			}
		}
	}

	/**
	 * Picks a random cell for a monster. The start value -1 makes isBlocked report blocked, which
	 * forces at least one draw, and passing -1 as the sprite index ignores no sprite and starts no
	 * battle or level change.
	 */
	public int[] randomOpenCell() {
		int[] outX = { -1, -1, -1 };
		// Draws repeat until the cell is free and its coordinate sum differs from the player's by
		// at least 2 half-cells. Example: a player at (6, 6) rejects cell (3, 3), since 6+6-12 =
		// 0, but accepts (4, 3), since 8+6-12 = 2.
		while (isBlocked(-1, outX[0] * 2, outX[1] * 2)
				|| Math.abs(outX[0] * 2 + outX[1] * 2
						- (sprites[0].x + sprites[0].y)) < 2) {
			// nextInt() >>> 1 is never negative, so each remainder lies in 0..n-1; the third value
			// is a starting frame from 0 to 6.
			outX[0] = (byte) ((random.nextInt() >>> 1) % mapData[0].length);
			outX[1] = (byte) ((random.nextInt() >>> 1) % mapData.length);
			outX[2] = (byte) ((random.nextInt() >>> 1) % 7);
		}
		return outX;
	}

	/**
	 * Fills free slots with this level's monsters, one slot per matching spawn id, at a fixed cell
	 * or a random open one.
	 */
	public void placeMonsters() {
		int[] a = { -1, -1, -1 };
		for (int i = 0; i < spawnIds.length; i++) {
			for (int z = 0; z < monsterStats.length; z++) {
				if (spawnIds[i] == monsterStats[z][0]) {
					for (int k = 1; k < sprites.length; k++) {
						if (sprites[k].frame == -1) {
							if (monsterStats[z][3] == -1) {
								a = randomOpenCell();
							} else {
								a[0] = monsterStats[z][3];
								a[1] = monsterStats[z][4];
								a[2] = monsterStats[z][5];
							}

							sprites[k].setup(a[0] * 2, a[1] * 2, SPRITE_W_SMALL,
									SPRITE_H_SMALL, a[2], new byte[] { 0, 1, 2, 3 });
							// Type 2 marks a monster, and its monsterStats row index z is what
							// isBlocked copies into monsterIndex when a fight starts.
							sprites[k].setInfo(2, monsterStats[z][12], z, 0, 0);

							k = sprites.length;
							z = monsterStats.length;
						}
					}
				}
			}
		}
	}

	
	/**
	 * Frees every monster slot so placeMonsters can refill them; the loop starts at 1, so the
	 * player is never touched, and clearNpcs does the same for type 1.
	 */
	public void clearMonsters() {
		for (int i = 1; i < sprites.length; i++) {
			if (sprites[i].info[0] == 2) {
				sprites[i].frame = -1;
			}
		}
	}

	
	public void clearNpcs() {
		for (int i = 1; i < sprites.length; i++) {
			if (sprites[i].info[0] == 1) {
				sprites[i].frame = -1;
			}
		}
	}

	/**
	 * The player is placed first, so randomOpenCell can keep monsters away from it, and loadMap
	 * must finish before placement reads spawnIds and mapData. Monsters are placed before NPCs and
	 * so take the lower free slots.
	 */
	public void loadLevel(int next) {
		// Any conversation in progress is dropped.
		talkSprite = -1;
		savedFrame = -1;
		sprites[0].setup(startCol * 2, startRow * 2, SPRITE_W, SPRITE_H, startDir,
				new byte[] { 0, 1, 2, 3, 4, 5 });
		
		loadMap(next);
		clearMonsters();
		placeMonsters();
		clearNpcs();
		placeSprites();
	}

	/**
	 * Returns the sprite in front of the player and the frame that sprite should take to face
	 * back, or -1. Only standing frames match, so a player caught mid-step finds nobody, and
	 * monsters are rejected so talking never targets them.
	 */
	public byte[] findTalkTarget() {
		byte[] outX = { -1, -1 };
		// Facing y-1 (frame 6 with stride 3) checks the sprite at y-1 and gives it frame 2, its
		// y+1 pair; likewise y+1 pairs with 4, x-1 with 6 and x+1 with 0.
		if (sprites[0].frame == dirStride * 2) {
			outX[0] = (byte) findSpriteAt(0, sprites[0].x, sprites[0].y - 1);
			if (outX[0] != -1)
				outX[1] = 2;
		} else if (sprites[0].frame == dirStride) {
			outX[0] = (byte) findSpriteAt(0, sprites[0].x, sprites[0].y + 1);
			if (outX[0] != -1)
				outX[1] = 4;
		} else if (sprites[0].frame == 0) {
			outX[0] = (byte) findSpriteAt(0, sprites[0].x - 1, sprites[0].y);
			if (outX[0] != -1)
				outX[1] = 6;
		} else if (sprites[0].frame == dirStride * 3) {
			outX[0] = (byte) findSpriteAt(0, sprites[0].x + 1, sprites[0].y);
			if (outX[0] != -1)
				outX[1] = 0;
		}

		if (outX[0] != -1) {
			if (sprites[outX[0]].info[0] == 2)
				outX[0] = -1;
		}
		return outX;
	}

	
	/**
	 * Only arrival in CHOOSE and ITEMS has side effects.
	 */
	public void onBattleStateChanged(int newState) {
		switch (newState) {
		case BATTLE_CHOOSE:
			// Arriving from NONE means a new fight, so the monster gets its full hit points from
			// column 6; arriving back from the item list puts the cursor on the items command.
			if (prevBattleState == BATTLE_NONE) {
				monsterHp = monsterStats[monsterIndex][6];
				cursor = 0;
			} else if (prevBattleState == BATTLE_ITEMS) {
				cursor = 2;
			}
			break;
		case BATTLE_ITEMS:
			cursor = 0;
			break;
		}
	}

	/**
	 * Blocks the game thread, so the whole loop, painting included, pauses for that long.
	 */
	public void sleepMs(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Gold is stats[13] and is not bounded here; the shop checks the price before spending.
	 */
	public void addGold(int amt) {
		stats[13] += amt;
	}

	public void spendGold(int amt) {
		stats[13] -= amt;
	}

	/**
	 * Per-tick battle logic. A change of requestedBattle is committed first and the old state is
	 * kept in prevBattleState, which RESOLVE uses to know which step just ended.
	 */
	public void updateBattle() {
		if (requestedBattle != battleState) {
			prevBattleState = battleState;
			battleState = requestedBattle;
			onBattleStateChanged(battleState);
		}
		switch (battleState) {
		case BATTLE_CHOOSE:
			if (keyBuffer[0] == KEY_LEFT_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_RIGHT_ARROW) {
				// Left and right move over the four commands in the bottom bar.
				moveCursorDown(4 - 1);
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				if (cursor == 0) {
					requestedBattle = BATTLE_ATTACK;
				} else if (cursor == 1) {
					// Magic needs MP of at least the spell cost in stats[14]; otherwise the press
					// does nothing and drawBattleMenu shows the not-enough-MP label.
					if (stats[3] >= stats[14]) {
						requestedBattle = BATTLE_MAGIC;
					}
				} else if (cursor == 2) {
					requestedBattle = BATTLE_ITEMS;
				} else if (cursor == 3) {
					// bosses cannot be fled from
					if ((random.nextInt() >>> 1) % 4 == 0
							&& monsterStats[monsterIndex][0] > -100) {
						// A successful flee, one chance in four and only against ids above -100,
						// resumes the map through the negative scene number.
						nextScene = -prevScene;
					} else {
						requestedBattle = BATTLE_FLEE_FAILED;
					}
				}
			}
			break;
		case BATTLE_ATTACK:
			sleepMs(50);
			animStep++;
			// The animation lasts three 50 ms ticks. drawFighters shows effect frame animStep
			// - 1 and resets animStep to 0 after the third, so update has to run before each
			// repaint, as run() does.
			if (animStep == 3) {
				requestedBattle = BATTLE_RESOLVE;
			}
			break;
		case BATTLE_MONSTER_TURN:
			// The monster's attack pose stays on screen for 300 ms before its damage is applied.
			sleepMs(300);
			requestedBattle = BATTLE_RESOLVE;
			cursor = 0;
			break;
		case BATTLE_MAGIC:
			// A spell uses the same three-tick animation as an attack.
			sleepMs(50);
			animStep++;
			if (animStep == 3) {
				requestedBattle = BATTLE_RESOLVE;
			}
			break;
		case BATTLE_ITEMS:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				moveCursorDown(inventory.length - 1);
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				if (inventory[cursor] == 0
						|| inventory[cursor] == itemTable[16][0]) {

				} else {
					// Using an item costs the turn, so the monster attacks next; an item that does
					// nothing keeps the list open.
					if (useItem(cursor)) {
						requestedBattle = BATTLE_MONSTER_TURN;
					}
				}
			} else if (keyBuffer[0] == KEY_SOFTKEY2) {
				requestedBattle = BATTLE_CHOOSE;
			}
			break;
		case BATTLE_HOLY_WATER:
			// The first tick grants the holy water and frees the sprite; from then on its frame is
			// -1, so later ticks wait for a key instead of granting it again.
			if (sprites[interactTarget].frame != -1) {
				addItem(itemTable[16][0]);
				removeSprite(interactTarget);
			} else {
				if (keyBuffer[0] != 0) {
					requestedBattle = BATTLE_WON;
				}
			}
			break;
		case BATTLE_WON:
			// Rewards are paid on the first tick only, experience from column 9 and gold from
			// column 10; freeing the beaten monster's slot stops later ticks from paying again.
			if (sprites[interactTarget].frame != -1) {
				addExp(monsterStats[monsterIndex][9]);
				addGold(monsterStats[monsterIndex][10]);
				removeSprite(interactTarget);
			} else {
				if (keyBuffer[0] != 0) {
					nextScene = -prevScene;
				}
			}
			break;
		case BATTLE_LOST:
			// Defeat wipes the game and returns to the title after any key.
			if (keyBuffer[0] != 0) {
				resetGame();
				nextScene = SCENE_TITLE;
			}
			break;
		case BATTLE_FLEE_FAILED:
			if (keyBuffer[0] != 0) {
				requestedBattle = BATTLE_RESOLVE;
			}
			break;

		// Resolves the step that just finished, named by prevBattleState.
		case BATTLE_RESOLVE: {
			// active is the attacker's total, the base stat plus the power of the equipped item;
			// if the equipped id is not in itemTable it stays 0.
			int active = 0;
			if (prevBattleState == BATTLE_ATTACK) {
				for (int i = 0; i < itemTable.length; i++) {
					if (stats[9] == itemTable[i][0]) {
						active = stats[5] + itemTable[i][2];
						break;
					}
				}
				// Damage is attack minus monster defence, at least 2. Example: a new game has
				// attack 15 and weapon 17 of power 5, so 20 against monster -1's defence 12 deals
				// 8 and its 2 hit points fall to -6.
				if (active > monsterStats[monsterIndex][8]) {
					monsterHp -= active - monsterStats[monsterIndex][8];
				} else {
					monsterHp -= 2;
				}
				requestedBattle = BATTLE_MONSTER_TURN;
			} else if (prevBattleState == BATTLE_MONSTER_TURN) {
				for (int i = 0; i < itemTable.length; i++) {
					if (stats[10] == itemTable[i][0]) {
						active = stats[6] + itemTable[i][2];
						break;
					}
				}
				// The player loses monster attack minus defence, at least 1. Example: a new game's
				// defence 11 plus armour 1 of power 2 gives 13, so monster -1's attack of 2 costs
				// one point.
				if (monsterStats[monsterIndex][7] > active) {
					stats[1] -= monsterStats[monsterIndex][7] - active;
				} else {
					stats[1]--;
				}
				requestedBattle = BATTLE_CHOOSE;
			} else if (prevBattleState == BATTLE_MAGIC) {
				for (int i = 0; i < itemTable.length; i++) {
					if (stats[9] == itemTable[i][0]) {
						active = stats[5] + itemTable[i][2];
						break;
					}
				}
				if (active > monsterStats[monsterIndex][8]) {
					monsterHp -= active - monsterStats[monsterIndex][8];
				} else {
					monsterHp -= 2;
				}
				// The spell deals the same damage, pays its MP, and then moves to ATTACK, so an
				// attack animation and a second hit follow before the monster's turn.
				stats[3] -= stats[14];
				requestedBattle = BATTLE_ATTACK;
			} else if (prevBattleState == BATTLE_FLEE_FAILED) {
				requestedBattle = BATTLE_MONSTER_TURN;
			}
			sleepMs(100);
			// Killing monster -103 ends the game with the victory scene; any other kill shows the
			// won screen, and the player's HP is checked only when the monster survives.
			if (monsterHp <= 0) {
				if (monsterStats[monsterIndex][0] == -103) {
					nextScene = SCENE_VICTORY;
				} else {
					requestedBattle = BATTLE_WON;
				}
			} else if (stats[1] <= 0) {
				requestedBattle = BATTLE_LOST;
			}
			break;
		}
		}
	}

	/**
	 * Frees the slot; map drawing, collision and placement all skip sprites whose frame is -1.
	 */
	public void removeSprite(int index) {
		sprites[index].frame = -1;
	}

	/**
	 * Adds experience and levels up as many times as it covers. Precedence makes 1 + stats[0] >> 1
	 * mean (1 + level) >> 1. Example: level 1 with 25 of 14 becomes level 2: max HP 22+6 = 28,
	 * attack +1, defence +(3 >> 1) = 1, HP and MP refilled, max MP +5, and 11 experience carried
	 * over.
	 */
	public void addExp(int amt) {
		stats[7] += amt;
		while (stats[7] >= stats[8]) {
			stats[0]++;
			if (stats[0] % 2 == 0) {
				stats[2] += 6;
				stats[5] += stats[0] >> 1;
				stats[6] += 1 + stats[0] >> 1;
			} else {
				stats[2] += 4;
				stats[5] += 1 + stats[0] >> 1;
				stats[6] += stats[0] >> 1;
			}
			stats[1] = stats[2];
			stats[4] += 5;
			stats[3] = stats[4];
			stats[7] -= stats[8];
			// Each threshold is twice the previous one plus the new level: 14, then 30, then 63.
			stats[8] = stats[8] + stats[8] + stats[0];
		}
	}

	/**
	 * Empties a slot; discarding, selling and consuming all use it.
	 */
	public void clearSlot(int slot) {
		if (inventory[slot] != 0)
			inventory[slot] = 0;
	}

	/**
	 * Looks up the slot's id in itemTable and acts on its kind. It returns false when no row with
	 * kind 1 to 4 matches, which covers empty slots (row 1, id 0, kind 0) and holy water (kind 0).
	 */
	public boolean useItem(int slot) {
		int slotCount = -1;
		for (int i = 0; i < itemTable.length; i++) {
			if (itemTable[i][0] == inventory[slot]) {
				switch (itemTable[i][1]) {
				case ITEM_WEAPON:
					// equip weapon
					byte tmp = (byte) stats[9];
					stats[9] = itemTable[i][0];
					inventory[slot] = tmp;
					return true;
				case ITEM_ARMOUR:
					// equip armor
					tmp = (byte) stats[10];
					stats[10] = itemTable[i][0];
					inventory[slot] = tmp;
					return true;
				case ITEM_HP:
					// Restores are capped at the maximum. Example: id 3 restores 15 MP, so 5 of 15
					// becomes 15, not 20.
					stats[1] += itemTable[i][2];
					if (stats[1] > stats[2])
						stats[1] = stats[2];
					clearSlot(slot);
					return true;
				case ITEM_MP:
					stats[3] += itemTable[i][2];
					if (stats[3] > stats[4])
						stats[3] = stats[4];
					clearSlot(slot);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Per-tick map logic: a pending level change is applied first, then the player's movement, the
	 * camera, wandering sprites and the talk key.
	 */
	public void updateMap() {
		if (nextLevel != currentLevel) {
			// Once eventStage is 3, a trigger into level 1 loads level 6 instead.
			if (eventStage == 3 && nextLevel == 1) {
				nextLevel = 6;
			}
			currentLevel = nextLevel;
			loadLevel(currentLevel);
		}
		// The player cannot move while a dialogue is open; movement follows the held key, not the
		// single press.
		if (talkSprite == -1) {
			movePlayer(keyBuffer[1]);
		}
		updateCamera();
		for (int i = 1; i < sprites.length; i++) {
			if (sprites[i].frame == -1)
				continue;
			// Sprites with a negative image value stand still, and the one being talked to stays
			// put.
			if (sprites[i].info[1] >= 0 && i != talkSprite) {
				updateSpriteWander(i);
			}
		}
		if (keyBuffer[0] == Canvas.KEY_NUM5) {
			if (talkSprite == -1 && savedFrame == -1) {
				byte[] pair = findTalkTarget();
				if (pair[0] != -1) {
					talkSprite = pair[0];
					savedFrame = sprites[talkSprite].frame;
					// Only 17x28 sprites turn to face the player, using the facing chosen by
					// findTalkTarget.
					if (sprites[talkSprite].width == SPRITE_W_SMALL
							&& sprites[talkSprite].height == SPRITE_H_SMALL) {
						sprites[talkSprite].frame = pair[1];
					}
					textPage = 0;
					textPageCount = dialogues[sprites[talkSprite].info[2]].length() / 10;
					if (dialogues[sprites[talkSprite].info[2]].length() % 10 == 0)
						textPageCount--;
				}
			} else {
				// Each press shows the next two lines. With 45 characters textPage goes 0, 2, 4,
				// and the press at 4 closes the dialogue since 5 is not below 4.
				if (textPage + 1 < textPageCount) {
					textPage += 2;
				} else {
					if (sprites[talkSprite].width == SPRITE_W_SMALL
							&& sprites[talkSprite].height == SPRITE_H_SMALL) {
						sprites[talkSprite].frame = (byte) savedFrame;
					}
					// A non-zero shop flag opens the shop after the talk; shopIndex ends up as the
					// last shopData row.
					if (sprites[talkSprite].info[4] != 0) {
						for (int i = 0; i < shopData.length; i++) {
							shopIndex = i;
							nextScene = SCENE_SHOP;
						}
					}
					if (sprites[talkSprite].info[3] != 0) {
						// Talking can advance the story: stages 2, 4 and 5 refresh the NPCs and
						// start fights with -101, -102 and -103, while stage 3 only refreshes
						// them.
						eventStage += sprites[talkSprite].info[3];
						if (eventStage == 2) {
							clearNpcs();
							placeSprites();
							for (byte z = 0; z < monsterStats.length; z++) {
								if (monsterStats[z][0] == -101) {
									monsterIndex = z;
									// The interactTarget slot is given a live frame so BATTLE_WON
									// has a sprite to pay out and free once.
									sprites[interactTarget].frame = 1;
									nextScene = SCENE_BATTLE;
								}
							}
						} else if (eventStage == 3) {
							clearNpcs();
							placeSprites();
						} else if (eventStage == 4) {
							clearNpcs();
							placeSprites();
							for (byte z = 0; z < monsterStats.length; z++) {
								if (monsterStats[z][0] == -102) {
									monsterIndex = z;
									sprites[interactTarget].frame = 1;
									nextScene = SCENE_BATTLE;
								}
							}
						} else if (eventStage == 5) {
							clearNpcs();
							placeSprites();
							for (byte z = 0; z < monsterStats.length; z++) {
								if (monsterStats[z][0] == -103) {
									monsterIndex = z;
									nextScene = SCENE_BATTLE;
								}
							}
						}
					}
					// Closing resets every piece of talk state, which lets the player move again
					// on the next tick.
					savedFrame = -1;
					talkSprite = -1;
					textPage = 0;
					textPageCount = 0;
				}
			}
		} else if (keyBuffer[0] == KEY_SOFTKEY2) {
			if (talkSprite == -1 && savedFrame == -1) {
				// The menu background is loaded here because the game-menu case of onSceneChanged
				// loads no images.
				nextScene = SCENE_GAME_MENU;
				loadImages(SCENE_GAME_MENU);
			}
		}
	}

	
	/**
	 * Keeps the camera a fixed 18 and 10 half-cells behind the player, so the view follows it;
	 * drawMapTiles and drawMap subtract it from every cell.
	 */
	public void updateCamera() {
		camX = sprites[0].x - 18;
		camY = sprites[0].y - 10;
	}

	/**
	 * NPC frames come in pairs: 0/1 left, 2/3 down, 4/5 up, 6/7 right. A key for a new direction
	 * only turns the sprite and returns 1. Otherwise the pair frame toggles and the sprite steps
	 * one unit unless isBlocked refuses the cell.
	 */
	public int moveSprite(int spriteIndex, int option) {
		// Key mapping shared by all sprites: 1 steps x-1, 3 steps y-1, 7 steps y+1 and 9 steps
		// x+1. Any other value, such as the -100 from updateSpriteWander, changes nothing and
		// returns 0.
		switch (option) {
		case Canvas.KEY_NUM1:
			if (sprites[spriteIndex].frame == 0) {
				sprites[spriteIndex].frame = 1;
			} else if (sprites[spriteIndex].frame == 1) {
				sprites[spriteIndex].frame = 0;
			} else {
				sprites[spriteIndex].frame = 0;
				return 1;
			}
			// The sprite's own index is passed so it does not collide with itself; a monster
			// bumping into the player starts a battle inside isBlocked.
			if (!isBlocked(spriteIndex, sprites[spriteIndex].x - 1,
					sprites[spriteIndex].y)) {
				sprites[spriteIndex].move(-1, 0);
			}
			break;
		case Canvas.KEY_NUM3:
			if (sprites[spriteIndex].frame == 4) {
				sprites[spriteIndex].frame = 5;
			} else if (sprites[spriteIndex].frame == 5) {
				sprites[spriteIndex].frame = 4;
			} else {
				sprites[spriteIndex].frame = 4;
				return 1;	
			}
			if (!isBlocked(spriteIndex, sprites[spriteIndex].x,
					sprites[spriteIndex].y - 1)) {
				sprites[spriteIndex].move(0, -1);
			}
			break;
		case Canvas.KEY_NUM7:
			if (sprites[spriteIndex].frame == 2) {
				sprites[spriteIndex].frame = 3;
			} else if (sprites[spriteIndex].frame == 3) {
				sprites[spriteIndex].frame = 2;
			} else {
				sprites[spriteIndex].frame = 2;
				return 1;
			}
			if (!isBlocked(spriteIndex, sprites[spriteIndex].x,
					sprites[spriteIndex].y + 1)) {
				sprites[spriteIndex].move(0, 1);
			}
			break;
		case Canvas.KEY_NUM9:
			if (sprites[spriteIndex].frame == 6) {
				sprites[spriteIndex].frame = 7;
			} else if (sprites[spriteIndex].frame == 7) {
				sprites[spriteIndex].frame = 6;
			} else {
				sprites[spriteIndex].frame = 6;
				return 1;
			}
			if (!isBlocked(spriteIndex, sprites[spriteIndex].x + 1,
					sprites[spriteIndex].y)) {
				sprites[spriteIndex].move(1, 0);
			}
			break;
		}
		return 0;
	}

	/**
	 * The sprite's timer drives it: on even ticks up to 10 it keeps walking its current facing,
	 * and at 10, or when a step only turned it, it picks another direction and the timer restarts.
	 * Example: from timer 1 it steps at 2, 4, 6, 8 and 10, then turns.
	 */
	public void updateSpriteWander(int spriteIndex) {
		int key = -100;
		if (sprites[spriteIndex].timer % 2 == 0
				&& sprites[spriteIndex].timer <= 10) {
			if (sprites[spriteIndex].frame == 4 || sprites[spriteIndex].frame == 5) {
				key = Canvas.KEY_NUM3;
			} else if (sprites[spriteIndex].frame == 2
					|| sprites[spriteIndex].frame == 3) {
				key = Canvas.KEY_NUM7;
			} else if (sprites[spriteIndex].frame == 0
					|| sprites[spriteIndex].frame == 1) {
				key = Canvas.KEY_NUM1;
			} else if (sprites[spriteIndex].frame == 6
					|| sprites[spriteIndex].frame == 7) {
				key = Canvas.KEY_NUM9;
			}
			// A result of 1 means the sprite only turned, so the timer is forced to 10 and a new
			// direction is chosen at once.
			if (moveSprite(spriteIndex, key) == 1) {
				sprites[spriteIndex].timer = 10;
			}
		}
		if (sprites[spriteIndex].timer >= 10) {
			// pick a new random direction different from the current one
			int previousKey = key;
			// Draws repeat until the random key differs from the key just walked; when nothing was
			// walked, key is -100 and any draw is accepted.
			while (key == previousKey) {
				int a = (random.nextInt() >>> 1) % 4;
				if (a == 0) {
					key = Canvas.KEY_NUM3;
				} else if (a == 1) {
					key = Canvas.KEY_NUM7;
				} else if (a == 2) {
					key = Canvas.KEY_NUM1;
				} else {
					key = Canvas.KEY_NUM9;
				}
			}

			// This call normally only turns the sprite toward the new direction; walking starts on
			// later ticks.
			moveSprite(spriteIndex, key);
			sprites[spriteIndex].timer = 0;
		}
		sprites[spriteIndex].timer++;

	}

	/**
	 * Moves the player one half-cell per tick while a direction key is held, animating within that
	 * direction's frame block.
	 */
	public void movePlayer(int key) {
		int[] outX = new int[3];
		outX[0] = sprites[0].frame;
		outX[1] = sprites[0].x;
		outX[2] = sprites[0].y;
		if (key == Canvas.KEY_NUM3) {
			// Walking within a block cycles the two frames after the standing one. Example for y-1
			// (frames 6 to 8): 6 goes to 7, 7 to 8, and 8 to 9, which wraps to 7. A frame from
			// another block falls through to the last index and becomes this block's standing
			// frame without moving, so turning takes one tick.
			for (int i = dirStride * 2; i < dirStride * 3; i++) {
				if (outX[0] == i) {
					outX[0]++;
					if (outX[0] == dirStride * 3) {
						outX[0] = dirStride * 2 + 1;
					}
					outX[2]--;
					break;
				} else {
					if (i == dirStride * 3 - 1) {
						outX[0] = dirStride * 2;
					}
				}
			}
		} else if (key == Canvas.KEY_NUM7) {
			for (int i = dirStride; i < dirStride * 2; i++) {
				if (outX[0] == i) {
					outX[0]++;
					if (outX[0] == dirStride * 2) {
						outX[0] = dirStride + 1;
					}
					outX[2]++;
					break;
				} else {
					if (i == dirStride * 2 - 1) {
						outX[0] = dirStride;
					}
				}
			}
		} else if (key == Canvas.KEY_NUM1) {
			for (int i = 0; i < dirStride; i++) {
				if (outX[0] == i) {
					outX[0]++;
					if (outX[0] == dirStride) {
						outX[0] = 1;
					}
					outX[1]--;
					break;
				} else {
					if (i == dirStride - 1) {
						outX[0] = 0;
					}
				}
			}
		} else if (key == Canvas.KEY_NUM9) {
			for (int i = dirStride * 3; i < dirStride * 4; i++) {
				if (outX[0] == i) {
					outX[0]++;
					if (outX[0] == dirStride * 4) {
						outX[0] = dirStride * 3 + 1;
					}
					outX[1]++;
					break;
				} else {
					if (i == dirStride * 4 - 1) {
						outX[0] = dirStride * 3;
					}
				}
			}
		} else if (key == 0) {
			// With no key held, the player returns to the standing frame of the current block,
			// which findTalkTarget relies on.
			if (outX[0] < dirStride) {
				outX[0] = 0;
			} else if (outX[0] < dirStride * 2) {
				outX[0] = dirStride;
			} else if (outX[0] < dirStride * 3) {
				outX[0] = dirStride * 2;
			} else if (outX[0] < dirStride * 4) {
				outX[0] = dirStride * 3;
			}
		}
		sprites[0].frame = (byte) outX[0];
		// The new frame is kept even when the step is refused.
		if (!isBlocked(0, outX[1], outX[2])) {
			sprites[0].setPosition(outX[1], outX[2]);
		}
	}

	/**
	 * Clears to black and draws the current scene; map levels get a weather overlay chosen by
	 * mapType. It sees the state update() set earlier in the same tick, because run() services the
	 * repaint before the next update.
	 */
	public void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (running) {
			switch (scene) {
			case SCENE_SPLASH:
				drawSplash(g);
				break;
			case SCENE_TITLE:
				drawScreen(g);
				break;
			case SCENE_GAME_MENU:
				drawGameMenu(g);
				break;
			case SCENE_BATTLE:
				drawBattle(g);
				break;
			case SCENE_SHOP:
				drawShop(g);
				break;
			case SCENE_VICTORY:
				paintVictory(g);
				break;
			case SCENE_MAP:
				drawMap(g);
				switch (mapType) {
				case 0:
					drawStatic(g);
					break;
				case 2:
					drawSpeckles(g);
					break;
				default:
					break;
				}
				break;
			}
		} else {
			drawPaused(g);
		}
	}

	/**
	 * Draws the text in lineColor at four one-pixel offsets, then in color on top, which gives an
	 * outline.
	 */
	public static void drawOutlinedText(Graphics g, String str, int color,
			int lineColor, int x, int y, int anchor, Font f) {
		g.setFont(f);
		g.setColor(lineColor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Returns the lowest-index live sprite overlapping the position and skips spriteIgnore;
	 * passing -1 skips none.
	 */
	public int findSpriteAt(int spriteIgnore, int x, int y) {
		for (int i = 0; i < sprites.length; i++) {
			if (spriteIgnore != i) {
				if (sprites[i].frame != -1) {
					if (isNear(x, y, sprites[i].x, sprites[i].y)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/*
	 * Returns true when the cell is blocked; touching a monster starts a
	 * battle and stepping on a trigger cell selects the next level.
	 */
	public boolean isBlocked(int spriteIndex, int tx, int ty) {
		// Collects the four cells under the sprite for the tile test at the end.
		byte[] tileValues = new byte[4];

		byte[] collisionPairs = new byte[4];
		// A sprite covers 2x2 half-cells, so it touches the cells at tx/2 and (tx+1)/2, and
		// likewise for rows. Example: tx 5 and ty 4 cover columns 2 and 3 of row 2, while even
		// coordinates cover a single cell.
		collisionPairs[0] = (byte) (tx / 2);
		collisionPairs[1] = (byte) (ty / 2);
		collisionPairs[2] = (byte) ((tx + 2 - 1) / 2);
		collisionPairs[3] = (byte) ((ty + 2 - 1) / 2);
		// Any position off the left, top, right or bottom edge is blocked.
		if (tx < 0
				|| ty < 0
				|| !(collisionPairs[2] < mapData[0].length && collisionPairs[3] < mapData.length))
			return true;
		int co = findSpriteAt(spriteIndex, tx, ty);
		if (co != -1) {
			// Sprites always block each other; the player walking into a monster, or a monster
			// into the player, also starts the battle with that monster.
			if (spriteIndex == 0) {
				if (sprites[co].info[0] == 2) {
					interactTarget = co;
					monsterIndex = sprites[co].info[2];
					nextScene = SCENE_BATTLE;
				}
			} else if (spriteIndex > 0) {
				if (sprites[spriteIndex].info[0] == 2 && co == 0) {
					interactTarget = spriteIndex;
					monsterIndex = sprites[spriteIndex].info[2];
					nextScene = SCENE_BATTLE;
				}
			}
			return true;
		}
		// Trigger cells block movement; only the player's touch queues the level change, which
		// updateMap loads on its next tick.
		for (int i = 0; i < triggerTable.length; i++) {
			if (triggerTable[i][0] == currentLevel) {
				for (int k = 5; k < 10; k += 2) {
					if (collisionPairs[0] == triggerTable[i][k]
							&& collisionPairs[1] == triggerTable[i][k + 1]
							|| collisionPairs[0] == triggerTable[i][k]
							&& collisionPairs[3] == triggerTable[i][k + 1]
							|| collisionPairs[2] == triggerTable[i][k]
							&& collisionPairs[1] == triggerTable[i][k + 1]
							|| collisionPairs[2] == triggerTable[i][k]
							&& collisionPairs[3] == triggerTable[i][k + 1]) {
						if (spriteIndex == 0) {
							nextLevel = triggerTable[i][1];
							startCol = triggerTable[i][2];
							startRow = triggerTable[i][3];
							startDir = triggerTable[i][4];
						}
						return true;
					}
				}
			}
		}
		tileValues[0] = mapData[collisionPairs[1]][collisionPairs[0]];
		tileValues[1] = mapData[collisionPairs[1]][collisionPairs[2]];
		tileValues[2] = mapData[collisionPairs[3]][collisionPairs[0]];
		tileValues[3] = mapData[collisionPairs[3]][collisionPairs[2]];
		// Tiles are compared by absolute value, so a mirrored tile blocks exactly like its plain
		// form.
		for (int i = 0; i < tileValues.length; i++)
			for (int j = 0; j < blockedIds.length; j++)
				if (Math.abs(tileValues[i]) == blockedIds[j])
					return true;
		return false;
	}

	/**
	 * Battle HUD laid out in a 128-pixel band centred on the screen; type 1 lights the player's
	 * face box red and type 2 the monster's, marking who is attacking.
	 */
	public void drawHud(Graphics g, int type) {
		if (type == 1)
			g.setColor(0xff0000);
		else
			g.setColor(0x1a7fd4);
		g.fillRect((screenWidth - 128) / 2 + 4, 3, 16, 15);
		drawFrame(g, (screenWidth - 128) / 2 + 5, 3, 15, 15, stats[12],
				faceImage);
		g.setColor(0x000000);
		g.drawRect((screenWidth - 128) / 2 + 4, 2, 16, 15);
		// The bars divide by the maximum, so stats[2] and stats[4] must be non-zero here.
		drawHpBar(g, (screenWidth - 128) / 2 + 23, 3, stats[1], stats[2]);
		drawMpBar(g, (screenWidth - 128) / 2 + 23, 10, stats[3], stats[4]);
		if (type == 2)
			g.setColor(0xff0000);
		else
			g.setColor(0x1a7fd4);
		g.fillRect((screenWidth - 128) / 2 + 73, 3, 16, 15);
		drawFrame(g, (screenWidth - 128) / 2 + 75 - 2, 3, 15, 15,
				monsterStats[monsterIndex][1], faceImage);
		g.setColor(0x000000);
		g.drawRect((screenWidth - 128) / 2 + 73, 2, 16, 15);
		drawHpBar(g, (screenWidth - 128) / 2 + 93, 3, monsterHp,
				monsterStats[monsterIndex][6]);
	}

	/**
	 * type 0 draws both fighters idle, type 1 the monster under the attack effect, and type 2 the
	 * monster moved up to the player. Ids above -100 use frame 2 of a mirrored 17x28 sheet, -101
	 * to -103 draw their whole image flipped, and other ids a 25x35 frame.
	 */
	public void drawFighters(Graphics g, int type) {
		if (type == 0) {
			drawFrame(g, 108, 101, SPRITE_W, SPRITE_H, 0, actorImages[0]);
			if (monsterStats[monsterIndex][0] > -100) {
				drawFrameFlipped(g, 40, 70, SPRITE_W_SMALL, SPRITE_H_SMALL, 2,
						actorImages[monsterStats[monsterIndex][12]]);
			} else if (monsterStats[monsterIndex][0] == -101) {
				drawDirect(g, actorImages[monsterStats[monsterIndex][12]],
						40, 70);
			} else if (monsterStats[monsterIndex][0] == -102) {
				drawDirect(g, actorImages[monsterStats[monsterIndex][12]],
						40, 70);
			} else if (monsterStats[monsterIndex][0] == -103) {
				drawDirect(g, actorImages[monsterStats[monsterIndex][12]],
						40, 70);
			} else {
				drawFrameFlipped(g, 40, 70, 25, 35, 0,
						actorImages[monsterStats[monsterIndex][12]]);
			}
		} else if (type == 1) {
			if (monsterStats[monsterIndex][0] > -100) {
				drawFrameFlipped(g, 36, 68, SPRITE_W_SMALL, SPRITE_H_SMALL, 2,
						actorImages[monsterStats[monsterIndex][12]]);
			} else if (monsterStats[monsterIndex][0] == -101) {
				drawDirect(g, actorImages[monsterStats[monsterIndex][12]], 36,
						68);
			} else if (monsterStats[monsterIndex][0] == -102) {
				drawDirect(g, actorImages[monsterStats[monsterIndex][12]], 36,
						68);
			} else if (monsterStats[monsterIndex][0] == -103) {
				drawDirect(g, actorImages[monsterStats[monsterIndex][12]], 36,
						68);
			} else {
				drawFrameFlipped(g, 36, 68, 25, 35, 0,
						actorImages[monsterStats[monsterIndex][12]]);
			}
			// animStep is already 1 to 3 here because update increments it before the repaint. The
			// third frame adds the potion image chosen by the command cursor, 0 for attack and 1
			// for magic, and restarts the count.
			g.drawImage(effectImages[animStep - 1], 66, 66,
					Graphics.TOP | Graphics.LEFT);
			if (animStep == 3) {
				g.drawImage(potionImages[cursor], 40, 10,
						Graphics.TOP | Graphics.LEFT);
				animStep = 0;
			}
		} else if (type == 2) {
			drawFrame(g, 108, 101, SPRITE_W, SPRITE_H, 0, actorImages[0]);
			if (monsterStats[monsterIndex][0] > -100) {
				drawFrameFlipped(g, 90, 95, SPRITE_W_SMALL, SPRITE_H_SMALL, 2,
						actorImages[monsterStats[monsterIndex][12]]);
			} else if (monsterStats[monsterIndex][0] == -101) {
				drawDirect(g, actorImages[monsterStats[monsterIndex][12]],
						90, 95);
			} else if (monsterStats[monsterIndex][0] == -102) {
				drawDirect(g, actorImages[monsterStats[monsterIndex][12]],
						90, 95);
			} else if (monsterStats[monsterIndex][0] == -103) {
				drawDirect(g, actorImages[monsterStats[monsterIndex][12]],
						90, 95);
			} else {
				drawFrameFlipped(g, 90, 95, 25, 35, 0,
						actorImages[monsterStats[monsterIndex][12]]);
			}
		}
	}

	/**
	 * Bevelled panel behind the battle item list.
	 */
	public void drawPanelBackground(Graphics g) {
		g.setColor(0x584302);
		g.fillRoundRect(22, BATTLE_HALF + 39, screenWidth - 43, 80, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0x000000);
		g.drawRoundRect(24, BATTLE_HALF + 41, screenWidth - 47, 76, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0xa0a0a0);
		g.drawRoundRect(23, BATTLE_HALF + 40, screenWidth - 45, 78, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0xF8F8F8);
		g.drawRoundRect(22, BATTLE_HALF + 39, screenWidth - 43, 80, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0x505050);
		g.drawRoundRect(21, BATTLE_HALF + 38, screenWidth - 41, 82, ROUND_RADIUS,
				ROUND_RADIUS);
	}

	/**
	 * Draws according to the battle state; the won, lost, flee and holy-water messages draw their
	 * panel without the battle field.
	 */
	public void drawBattle(Graphics g) {
		switch (battleState) {
		case BATTLE_CHOOSE:
			drawTileMap(g);
			drawFighters(g, 0);
			drawBattleMenu(g, true);
			drawHud(g, 0);
			break;
		case BATTLE_ATTACK:
			drawTileMap(g);
			drawFighters(g, 1);
			drawHud(g, 2);
			break;
		case BATTLE_MONSTER_TURN:
			drawTileMap(g);
			drawFighters(g, 2);
			drawHud(g, 1);
			break;
		case BATTLE_MAGIC:
			drawTileMap(g);
			drawFighters(g, 1);
			drawHud(g, 2);
			break;
		case BATTLE_ITEMS: {
			drawTileMap(g);
			drawFighters(g, 0);
			drawPanelBackground(g);
			drawBattleMenu(g, false);
			drawHud(g, 0);
			int ns = 0;
			int sc = 0;
			int span = 5;

			// The item list pages by five. Example: cursor 7 gives trim 5, highlight row 2, and
			// slots 5 to 9 listed.
			byte gl = (byte) cursor;
			byte trim = (byte) (cursor / span * span);
			if (gl >= trim) {
				gl -= trim;
				ns = trim;
				span += trim;
			}
			g.setColor(0x0dc86e);

			g.fillRoundRect(27, 75 + gl * 17, 105, 17,
					ROUND_RADIUS, ROUND_RADIUS);

			while (ns < span) {

				if (inventory[ns] == 0) {
					g.setColor(0xffffff);
					g.drawString("-----", 30, 75 + sc * 17,
							Graphics.TOP | Graphics.LEFT);
				} else if (inventory[ns] != 16) {
					for (int k = 0; k < itemTable.length; k++) {
						if (inventory[ns] == itemTable[k][0]) {
							g.setColor(0x000000);
							g.drawString(itemNames[itemTable[k][3]], 30,
									75 + sc * 17, Graphics.TOP
											| Graphics.LEFT);
							g.setColor(0xffffff);
							g.drawString(itemNames[itemTable[k][3]], 30,
									76 + sc * 17,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					g.setColor(0xbdbdbd);
					g.drawString(itemNames[itemTable[16][3]],
							30, 75 + sc * 17, Graphics.TOP
									| Graphics.LEFT);
				}
				ns++;
				sc++;
			}
			break;
		}

		case BATTLE_WON:
			int offset2 = 5;
			g.setColor(0x584302);
			g.fillRoundRect(22, 41 + offset2, screenWidth - 43, 80,
					ROUND_RADIUS, ROUND_RADIUS);
			g.setColor(0x000000);
			g.drawRoundRect(24, 43 + offset2, screenWidth - 47, 76,
					ROUND_RADIUS, ROUND_RADIUS);
			g.setColor(0xa0a0a0);
			g.drawRoundRect(23, 42 + offset2, screenWidth - 45, 78,
					ROUND_RADIUS, ROUND_RADIUS);
			g.setColor(0xF8F8F8);
			g.drawRoundRect(22, 41 + offset2, screenWidth - 43, 80,
					ROUND_RADIUS, ROUND_RADIUS);
			g.setColor(0x505050);
			g.drawRoundRect(21, 40 + offset2, screenWidth - 41, 82,
					ROUND_RADIUS, ROUND_RADIUS);

			g.setColor(0x000000);
			g.drawString("级别:" + stats[0], 28, 50,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("获得金钱:" + monsterStats[monsterIndex][10], 28, 75,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("获得经验:" + monsterStats[monsterIndex][9], 28, 100,
					Graphics.TOP | Graphics.LEFT);

			g.setColor(0xFFFFFF);
			g.drawString("级别:" + stats[0], 28, 51, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("获得金钱:" + monsterStats[monsterIndex][10], 28,
					76, Graphics.TOP | Graphics.LEFT);
			g.drawString("获得经验:" + monsterStats[monsterIndex][9], 28,
					101, Graphics.TOP | Graphics.LEFT);
			break;
		case BATTLE_LOST:
			g.setColor(0x584302);
			g.fillRoundRect(22, 21, screenWidth - 43, 80, ROUND_RADIUS,
					ROUND_RADIUS);
			g.setColor(0x000000);
			g.drawRoundRect(24, 23, screenWidth - 47, 76, ROUND_RADIUS,
					ROUND_RADIUS);
			g.setColor(0xa0a0a0);
			g.drawRoundRect(23, 22, screenWidth - 45, 78, ROUND_RADIUS,
					ROUND_RADIUS);
			g.setColor(0xF8F8F8);
			g.drawRoundRect(22, 21, screenWidth - 43, 80, ROUND_RADIUS,
					ROUND_RADIUS);
			g.setColor(0x505050);
			g.drawRoundRect(21, 20, screenWidth - 41, 82, ROUND_RADIUS,
					ROUND_RADIUS);
			g.setColor(0x000000);
			g.drawString("游戏失败", 56, 40, Graphics.TOP | Graphics.LEFT);
			g.drawString("按任意键退出", 46, 60, Graphics.TOP
					| Graphics.LEFT);

			g.setColor(0xFFFFFF);
			g.drawString("游戏失败", 56, 41, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("按任意键退出", 46, 61, Graphics.TOP
					| Graphics.LEFT);
			break;
		case BATTLE_FLEE_FAILED:
			int offset = 5;

			g.setColor(0x584302);
			g.fillRoundRect(22, BATTLE_ROWS + 26, screenWidth - 43, 80,
					ROUND_RADIUS, ROUND_RADIUS);
			g.setColor(0x000000);
			g.drawRoundRect(24, BATTLE_ROWS + 28, screenWidth - 47,
					76, ROUND_RADIUS, ROUND_RADIUS);
			g.setColor(0xa0a0a0);
			g.drawRoundRect(23, BATTLE_ROWS + 27, screenWidth - 45,
					78, ROUND_RADIUS, ROUND_RADIUS);
			g.setColor(0xF8F8F8);
			g.drawRoundRect(22, BATTLE_ROWS + 26, screenWidth - 43,
					80, ROUND_RADIUS, ROUND_RADIUS);
			g.setColor(0x505050);
			g.drawRoundRect(21, BATTLE_ROWS + 25, screenWidth - 41,
					82, ROUND_RADIUS, ROUND_RADIUS);

			g.setColor(0x000000);
			g.drawString("逃跑不成功！", 28 + offset, 50 + offset * 2,
					Graphics.TOP | Graphics.LEFT);

			g.setColor(0xFFFFFF);
			g.drawString("逃跑不成功！", 28 + offset, 51 + offset * 2,
					Graphics.TOP | Graphics.LEFT);
			break;

		case BATTLE_RESOLVE:
			drawTileMap(g);
			drawFighters(g, 0);
			drawHud(g, 0);
			break;
		case BATTLE_HOLY_WATER:
			g.setColor(0x584302);
			g.fillRoundRect(22, 41, screenWidth - 43, 80, ROUND_RADIUS,
					ROUND_RADIUS);
			g.setColor(0x000000);
			g.drawRoundRect(24, 43, screenWidth - 47, 76, ROUND_RADIUS,
					ROUND_RADIUS);
			g.setColor(0xa0a0a0);
			g.drawRoundRect(23, 42, screenWidth - 45, 78, ROUND_RADIUS,
					ROUND_RADIUS);
			g.setColor(0xF8F8F8);
			g.drawRoundRect(22, 41, screenWidth - 43, 80, ROUND_RADIUS,
					ROUND_RADIUS);
			g.setColor(0x505050);
			g.drawRoundRect(21, 40, screenWidth - 41, 82, ROUND_RADIUS,
					ROUND_RADIUS);

			g.setColor(0x000000);
			g.drawString("获得圣洁泉水", 28, 74, Graphics.TOP | Graphics.LEFT);

			g.setColor(0xFFFFFF);
			g.drawString("获得圣洁泉水", 28, 75, Graphics.TOP
					| Graphics.LEFT);
			break;
		}
	}

	/**
	 * Command bar: the panel image with a bevel. When icon is true, the selected 30-pixel box is
	 * outlined and its label written, or the not-enough-MP label by the same rule updateBattle
	 * applies.
	 */
	public void drawBattleMenu(Graphics g, boolean icon) {
		g.drawImage(panelImage, (screenWidth - 128) / 2 + 3, screenHeight - 31,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(0xa0a0a0);
		g.drawRoundRect((screenWidth - 128) / 2 + 2,
				screenHeight - 33, screenWidth - 53,
				29, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0xF8F8F8);
		g.drawRoundRect((screenWidth - 128) / 2 + 1,
				screenHeight - 34, screenWidth - 51,
				31, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0xeeeeee);
		g.drawRoundRect((screenWidth - 128) / 2,
				screenHeight - 35, screenWidth - 49,
				32, ROUND_RADIUS, ROUND_RADIUS);
		if (icon) {
			g.setColor(0xffff00);
			g.drawRoundRect((screenWidth - 128) / 2 + 3 + cursor * 30,
					screenHeight - 32, 30, 27,
					ROUND_RADIUS, ROUND_RADIUS);
			g.drawRoundRect((screenWidth - 128) / 2 + 2 + cursor * 30,
					screenHeight - 33, 32, 29,
					ROUND_RADIUS, ROUND_RADIUS);
			if (cursor == 1 && stats[3] < stats[14]) {
				g.setColor(0xffffff);
				g.drawString("魔法不够", 30, 157,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(0xffffff);
				g.drawString(actionNames[cursor], 30, 157,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * The red width is hp * 38 / maxhp; for example 11 of 22 gives 19 pixels, and 0 or less draws
	 * no red because fillRect ignores non-positive widths.
	 */
	public void drawHpBar(Graphics g, int x, int y, int hp, int maxhp) {
		g.setColor(0xffffff);
		g.fillRect(x, y, 40, 6);
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, 38, 4);
		g.setColor(0xF80000);
		g.fillRect(x + 1, y + 1, (hp * 38 / maxhp), 4);
	}

	/**
	 * Same scaling in a 2-pixel blue strip.
	 */
	public void drawMpBar(Graphics g, int x, int y, int mp, int maxmp) {
		g.setColor(0xffffff);
		g.fillRect(x, y, 40, 4);
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, 38, 2);
		g.setColor(0x3E3EFC);
		g.fillRect(x + 1, y + 1, (mp * 38 / maxmp), 2);
	}

	/**
	 * Battle floor: cell (x, y) of the mapTiles grid goes to gx = (x - y) * 16 and gy = (x + y) *
	 * 8 + 20, centred using the average side length. Example: a 5x6 grid gives (5 + 6) >> 1 = 5,
	 * so rx is 160 and ry 75.
	 */
	public void drawTileMap(Graphics g) {
		g.setColor(0x3151ce);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int gx = 0;
		int gy = 0;
		int rx = ((mapTiles[currentMap].length + mapTiles[currentMap][0].length) >> 1)
				* 32;
		int ry = ((mapTiles[currentMap].length + mapTiles[currentMap][0].length) >> 1)
				* 15;
		for (int y = 0; y < mapTiles[currentMap].length; y++) {
			for (int x = 0; x < mapTiles[currentMap][y].length; x++) {
				gx = (x - y) * TILE_SIZE;
				gy = (x + y) * 8 + 20;
				if (mapTiles[currentMap][y][x] > 0
						&& mapTiles[currentMap][y][x] < 61) {
					g.drawImage(
							tileImages[mapTiles[currentMap][y][x] - 1],
							gx + (rx >> 1) - TILE_SIZE,
							gy + ((screenHeight - ry) >> 1) - 20,
							Graphics.TOP | Graphics.LEFT);

				} else if (mapTiles[currentMap][y][x] > 60) {
					// Blocks are bottom-aligned by subtracting the image height, so taller images
					// rise above their cell.
					g.drawImage(
							blockImages[mapTiles[currentMap][y][x] - 61],
							gx + (rx >> 1) - TILE_SIZE,
							gy
									+ ((screenHeight - ry) >> 1)
									- 20
									- blockImages[mapTiles[currentMap][y][x]
											- 61].getHeight()
									+ 15, Graphics.TOP
									| Graphics.LEFT);

				} else if (mapTiles[currentMap][y][x] < 0) {
					drawDirect(g, tileImages[Math
							.abs(mapTiles[currentMap][y][x]) - 1], gx
							+ (rx >> 1) - TILE_SIZE, gy
							+ ((screenHeight - ry) >> 1) - 20);
				}
			}
		}
	}

	/**
	 * Draws 180-pixel columns along one map edge, shifted by the camera like the tiles;
	 * drawRearColumns covers the other edge.
	 */
	public void drawGridBack(Graphics g) {
		int xO = -(camX - camY) * 8;
		int yO = -(camX + camY) * 4;
		int h = 180;
		g.setColor(0x706018);
		for (int i = 0; i < TILE_SIZE * mapData[0].length; i += TILE_SIZE) {
			g.fillRoundRect(xO + TILE_SIZE + i, yO + 8 - h + i / 2, TILE_SIZE,
					h, 0, 0);
		}
	}

	public void drawRearColumns(Graphics g) {
		int h = 180;
		int xO = -(camX - camY) * 8;
		int yO = -(camX + camY) * 4;
		g.setColor(0x60510C);
		for (int i = 0; i < TILE_SIZE * (mapData.length - 1); i += TILE_SIZE) {
			g.fillRoundRect(xO + i - (TILE_SIZE * (mapData.length - 2)), yO + 8
					* mapData.length - h - i / 2 - 8, TILE_SIZE, h, 0, 0);
		}
	}

	/**
	 * Draws the map without the camera, from the fixed base mapOffsetX and mapOffsetY: walls from
	 * mapWallsA along one edge and mapWallsB along the other, then every floor tile. Levels 11 to
	 * 14, 16, 17 and 19 swap which strip is mirrored.
	 */
	public void drawMapSprites(Graphics g) {
		int x = 0;
		int y = 0;
		mapOffsetX = mapData.length * TILE_SIZE;
		mapOffsetY = wallImages[0].getHeight();
		for (int i = 0; i < mapWallsA.length; i++) {
			x = TILE_SIZE + i * wallImages[mapWallsA[i]].getWidth() + mapOffsetX;
			y = -(wallImages[mapWallsA[i]].getHeight()
					- wallImages[mapWallsA[i]].getWidth() / 2 - TILE_SIZE + 1)
					+ i * wallImages[mapWallsA[i]].getWidth() / 2 + mapOffsetY;
			if (currentLevel != 16 && currentLevel != 17 && currentLevel != 19
					&& currentLevel != 11 && currentLevel != 12
					&& currentLevel != 13 && currentLevel != 14) {
				drawImageMaybe(g, wallImages[mapWallsA[i]], x, y, false);
			} else {
				drawImageMirrored(g, wallImages[mapWallsA[i]], x, y, false);
			}
		}
		for (int i = 0; i < mapWallsB.length; i++) {
			x = -(wallImages[mapWallsB[i]].getWidth() - TILE_SIZE) - i
					* wallImages[mapWallsB[i]].getWidth() + mapOffsetX;
			y = -(wallImages[mapWallsB[i]].getHeight()
					- wallImages[mapWallsB[i]].getWidth() / 2 - TILE_SIZE + 1)
					+ i * wallImages[mapWallsB[i]].getWidth() / 2 + mapOffsetY;
			if (currentLevel != 16 && currentLevel != 17 && currentLevel != 19
					&& currentLevel != 11 && currentLevel != 12
					&& currentLevel != 13 && currentLevel != 14) {
				drawImageMirrored(g, wallImages[mapWallsB[i]], x, y, false);
			} else {
				drawImageMaybe(g, wallImages[mapWallsB[i]], x, y, false);
			}
		}
		for (int i = 0; i < mapData.length; i++) {
			for (int a = 0; a < mapData[i].length; a++) {
				x = (a - i) * TILE_SIZE + mapOffsetX;
				y = (a + i) * 8 + mapOffsetY;
				byte tileValue = mapData[i][a];
				if (tileValue > 0 && tileValue < 31) {
					drawImageMaybe(g, tileImages[tileValue - 1], x, y, false);
				} else if (tileValue > 30 && tileValue < 61) {
					drawImageMaybe(g, tileImages[tileValue - 31], x, y, false);
				} else if (tileValue < 0 && Math.abs(tileValue) < 31) {
					drawImageMirrored(g, tileImages[Math.abs(tileValue) - 1], x,
							y, false);
				} else if (Math.abs(tileValue) > 30
						&& Math.abs(tileValue) < 61) {
					drawImageMirrored(g, tileImages[Math.abs(tileValue) - 31], x,
							y, false);
				}
			}
		}
	}

	/**
	 * Floor pass with the camera: cell (a, i) goes to x = (a - i) * 16 - (camX - camY) * 8 and y =
	 * (a + i) * 8 - (camX + camY) * 4, halving the cell steps because the camera is in half-cells.
	 * Example: with the camera at 0, cell a 2, i 1 lands at (16, 24).
	 */
	public void drawMapTiles(Graphics g) {
		int x = 0;
		int y = 0;
		mapOffsetX = mapData.length * TILE_SIZE;
		for (int i = 0; i < mapData.length; i++) {
			for (int a = 0; a < mapData[i].length; a++) {
				x = (a - i) * TILE_SIZE - (camX - camY) * 8;
				y = (a + i) * 8 - (camX + camY) * 4;
				byte tileValue = mapData[i][a];
				// Values 1 to 30 and 31 to 60 both index tileImages, at value-1 and value-31;
				// negative values draw the mirrored image, and 61 or more are left to drawMap.
				if (tileValue > 0 && tileValue < 31) {
					drawImageMaybe(g, tileImages[tileValue - 1], x, y, false);
				} else if (tileValue > 30 && tileValue < 61) {
					drawImageMaybe(g, tileImages[tileValue - 31], x, y, false);
				} else if (tileValue < 0 && Math.abs(tileValue) < 31) {
					drawImageMirrored(g, tileImages[Math.abs(tileValue) - 1], x,
							y, false);
				} else if (Math.abs(tileValue) > 30
						&& Math.abs(tileValue) < 61) {
					drawImageMirrored(g, tileImages[Math.abs(tileValue) - 31], x,
							y, false);
				}
			}
		}
	}

	/**
	 * Draws the floor, then walks the cells row by row, drawing each cell's object and the sprites
	 * standing on it so later rows overlap earlier ones, and finally the dialogue box on top. Each
	 * part has its own catch, so one bad image costs only that part of the frame.
	 */
	public void drawMap(Graphics g) {
		byte atype = 0;
		int x = 0;
		int y = 0;
		int a = 0;
		int i = 0;
		g.setColor(0x3151ce);
		g.fillRect(0, 0, screenWidth, screenHeight);
		try {
			drawMapTiles(g);
		} catch (Exception e) {
			System.out.println("ll" + e);
		}
		try {
			for (i = 0; i < mapData.length; i++) {
				
				for (a = 0; a < mapData[i].length; a++) {
					x = (a - i) * TILE_SIZE - (camX - camY) * 8;
					y = (a + i) * 8 - (camX + camY) * 4;
					atype = mapData[i][a];
					// 61 to 80 are small objects from blockImages, 81 to 100 large ones from
					// bigBlockImages and 101 the single mapObjectImage; negative values are
					// mirrored, and each kind is bottom-aligned to its cell with per-image
					// offsets.
					if (Math.abs(atype) > 60 && Math.abs(atype) < 81) {
						if (isOnScreen(
								x,
								y
										- blockImages[Math.abs(atype) - 61]
												.getHeight() + TILE_SIZE - 1,
								blockImages[Math.abs(atype) - 61].getWidth(),
								blockImages[Math.abs(atype) - 61].getHeight())) {
							if (atype > 0) {
								try {
									drawImageMaybe(
											g,
											blockImages[atype - 61],
											x + objOffsetX[atype - 61],
											y
													- (blockImages[atype - 61]
															.getHeight()
															- TILE_SIZE + 1 + objOffsetY[atype - 61]),
											false);
								} catch (Exception e) {
									System.out.println("gggg" + e);
								}
							} else {
								try {
									drawImageMirrored(
											g,
											blockImages[Math.abs(atype) - 61],
											x + objOffsetX2[Math.abs(atype)
													- 61],
											y
													- (blockImages[Math
															.abs(atype) - 61]
															.getHeight()
															- TILE_SIZE + 1 + objOffsetY2[Math
															.abs(atype) - 61]),
											false);
								} catch (Exception e) {
									System.out.println("gggg121212" + e);
								}
							}
						}

					} else if (Math.abs(atype) > 80 && Math.abs(atype) < 101) {
						if (isOnScreen(
								x
										- (((bigBlockImages[Math.abs(atype) - 81]
												.getWidth() << 1) - 32) >> 1),
								y
										- bigBlockImages[Math.abs(atype) - 81]
												.getHeight() + 15,
								bigBlockImages[Math.abs(atype) - 81].getWidth() << 1,
								bigBlockImages[Math.abs(atype) - 81].getHeight())) {
							if (atype > 0) {
								drawImageMaybe(
										g,
										bigBlockImages[atype - 81],
										x + tileOffsetXA[atype - 81],
										y
												- (bigBlockImages[atype - 81]
														.getHeight() - 15)
												+ tileOffsetYA[atype - 81],
										false);
							} else {
								drawImageMirrored(
										g,
										bigBlockImages[Math.abs(atype) - 81],
										x - tileOffsetXB[Math.abs(atype) - 81],
										y
												- (bigBlockImages[Math
														.abs(atype) - 81]
														.getHeight() - 15)
												- tileOffsetYB[Math.abs(atype) - 81],
										false);
							}
						}
					} else if (Math.abs(atype) == 101) {
						if (atype > 0) {
							drawImageMaybe(
									g,
									mapObjectImage,
									x,
									y - (mapObjectImage.getHeight() - 15),
									false);
						} else {
							drawImageMirrored(
									g,
									mapObjectImage,
									x,
									y - (mapObjectImage.getHeight() - 15),
									false);
						}
					}
					try {
						// draw the sprites standing on this cell
						for (int k = 0; k < sprites.length; k++) {
							if (sprites[k].frame != -1) {
								// Each half-cell x belongs to exactly one column: x equal to 2a-1
								// or 2a is drawn with column a, so x 5 goes with column 3 and x 4
								// with column 2; rows work the same way.
								if (sprites[k].x >= a * 2 - 1
										&& sprites[k].x < a * 2 + 1
										&& sprites[k].y >= i * 2 - 1
										&& sprites[k].y < i * 2 + 1) {
									drawSpriteAt(g, k);
								}
							}
						}
					} catch (Exception e) {
						System.out.println("ffff" + e);
					}
				}
			}
			if (talkSprite != -1) {
				drawDialog(g);
			}
		} catch (Exception e) {
			System.out.println("ooooo" + e + "  " + i + "  " + a + "    "
					+ mapData[i][a] + "  " + atype);
		}
	}

	/**
	 * Experience bar, scaled like drawMpBar.
	 */
	public void drawSmallBar(Graphics g, int x, int y, int hp, int maxhp) {
		g.setColor(0xffffff);
		g.fillRect(x, y, 40, 4);
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, 38, 2);
		g.setColor(0xAAA007);
		g.fillRect(x + 1, y + 1, (hp * 38 / maxhp), 2);
	}

	/**
	 * Draws the in-game menu: the tiled background over a 176x208 area, a 40-pixel left column
	 * holding the three entries, and a right panel for the current page.
	 */
	public void drawGameMenu(Graphics g) {
		int gl = 0;
		int sc = 0;
		int span = 10;
		int x = 0;
		int y = 0;
		for (x = 0; x < 176; x += backgroundImage.getWidth()) {
			for (y = 0; y < 208; y += backgroundImage.getHeight()) {
				g.drawImage(backgroundImage, x, y, Graphics.TOP
						| Graphics.LEFT);
			}
		}
		g.setColor(0x000000);
		g.drawRoundRect(3, 3, this.screenWidth - 7, this.screenHeight - 7,
				ROUND_RADIUS, ROUND_RADIUS);
		g.drawRoundRect(3, 3, 33, this.screenHeight - 7, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0xa0a0a0);
		g.drawRoundRect(2, 2, this.screenWidth - 5, this.screenHeight - 5,
				ROUND_RADIUS, ROUND_RADIUS);
		g.drawRoundRect(2, 2, 35, this.screenHeight - 5, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0xF8F8F8);
		g.drawRoundRect(1, 1, this.screenWidth - 3, this.screenHeight - 3,
				ROUND_RADIUS, ROUND_RADIUS);
		g.drawRoundRect(1, 1, 37, this.screenHeight - 3, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0x505050);
		g.drawRoundRect(0, 0, this.screenWidth - 1, this.screenHeight - 1,
				ROUND_RADIUS, ROUND_RADIUS);
		g.drawRoundRect(0, 0, 39, this.screenHeight - 1, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0x000000);
		g.drawRoundRect(39, 3, this.screenWidth - 43, this.screenHeight - 7,
				ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0xa0a0a0);
		g.drawRoundRect(38, 2, this.screenWidth - 41, this.screenHeight - 5,
				ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0xF8F8F8);
		g.drawRoundRect(37, 1, this.screenWidth - 39, this.screenHeight - 3,
				ROUND_RADIUS, ROUND_RADIUS);
		
		switch (uiState) {
		case MENU_MAIN:
			g.setColor(0x0dc86e);
			g.fillRoundRect(4, 6 + cursor * 17, 32, 16, ROUND_RADIUS,
					ROUND_RADIUS);
			g.drawRect(50, 10, 16, 19);
			g.setColor(0xffffff);
			g.fillRect(50, 10, 16, 19);
			drawFrame(g, 50, 12, 15, 15, 0, faceImage);
			drawHpBar(g, 85, 11, stats[1], stats[2]);
			drawMpBar(g, 85, 19, stats[3], stats[4]);
			drawSmallBar(g, 85, 25, stats[7], stats[8]);

			g.setColor(0x000000);
			g.drawString("等级:    " + stats[0], 51, 36, Graphics.TOP
					| Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString("等级:    " + stats[0], 50, 35, Graphics.TOP
					| Graphics.LEFT);

			g.setColor(0xffffff);
			g.drawString("钱：" + stats[13], 50, 53, Graphics.TOP
					| Graphics.LEFT);
			g.setColor(0xFF6C00);
			g.drawString("钱：" + stats[13], 50, 52, Graphics.TOP
					| Graphics.LEFT);

			break;
		case MENU_ITEMS:
			gl = 0;
			sc = 0;
			span = 10;
			// Paging by ten means that, with ten slots, the list always starts at slot 0.
			byte f1 = (byte) cursor;
			byte jit = (byte) (cursor / span * span);
			if (f1 >= jit) {
				f1 -= jit;
				gl = jit;
				span += jit;
				if (span > inventory.length)
					span = (byte) inventory.length;
			}

			g.setColor(0x0dc86e);
			g.fillRoundRect(45, 8 + f1 * 17 + 3, 110, 17, ROUND_RADIUS,
					ROUND_RADIUS);

			while (gl < span) {
				if (inventory[gl] != 0
						&& inventory[gl] != 16) {
					for (int i = 0; i < itemTable.length; i++) {
						if (inventory[gl] == itemTable[i][0]) {
							g.setColor(0xffffff);
							g.drawString(itemNames[itemTable[i][3]], 50, sc
									* 17 + 9, Graphics.TOP | Graphics.LEFT);
							g.setColor(0x000000);
							g.drawString(itemNames[itemTable[i][3]], 50, sc
									* 17 + 9, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else if (inventory[gl] == 16) {
					g.setColor(0xbdbdbd);
					g.drawString(itemNames[itemTable[16][3]],
							50, sc * 17 + 9, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(0xbdbdbd);
					g.drawString("-----", 50, sc * 17 + 10, Graphics.TOP
							| Graphics.LEFT);
				}
				gl++;
				sc++;
			}
			break;
		case MENU_SYSTEM:

			g.setColor(0x0dc86e);
			g.fillRoundRect(45, 15 + cursor * 17 + 3, 75, 15, ROUND_RADIUS,
					ROUND_RADIUS);

			g.setColor(0x000000);
			g.drawString("存档", 65, 15, Graphics.TOP | Graphics.LEFT);
			g.drawString("退出", 65, 32, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawString("存档", 66, 15 - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString("退出", 66, 32 - 1, Graphics.TOP | Graphics.LEFT);

			break;
		case MENU_STATUS:
			g.setColor(0x000000);
			g.drawRect(50, 5, 16, 19);
			g.setColor(0xffffff);
			g.fillRect(50, 5, 16, 19);
			drawFrame(g, 50, 7, 16, 16, 0, faceImage);
			// The attack and defence shown are base stats plus the equipped items' power, the same
			// totals RESOLVE uses in battle.
			int attack = 0;
			for (int i = 0; i < itemTable.length; i++) {
				if (stats[9] == itemTable[i][0]) {
					attack = stats[5] + itemTable[i][2];
					break;
				}
			}
			int defense = 0;
			for (int i = 0; i < itemTable.length; i++) {
				if (stats[10] == itemTable[i][0]) {
					defense = stats[6] + itemTable[i][2];
					break;
				}
			}
			g.setColor(0x000000);
			g.drawString("级别:" + stats[0], 75, 12, Graphics.TOP | Graphics.LEFT);
			g.drawString("生命:" + stats[1] + "/" + stats[2], 46, 29, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("魔法:" + stats[3] + "/" + stats[4], 46, 46, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("经验:" + stats[7] + "/" + stats[8], 46, 63, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("攻击:" + attack, 46, 80, Graphics.TOP | Graphics.LEFT);
			g.drawString("防御:" + defense, 46, 97, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < itemTable.length; i++) {
				if (stats[9] == itemTable[i][0]) {
					g.drawString("武器:" + itemNames[itemTable[i][3]], 46, 114,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			for (int i = 0; i < itemTable.length; i++) {
				if (stats[10] == itemTable[i][0]) {
					g.drawString("服饰:" + itemNames[itemTable[i][3]], 46, 131,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setColor(0xFFFFFF);
			g.drawString("级别:" + stats[0], 74, 12 - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString("生命:" + stats[1] + "/" + stats[2], 45, 28, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("魔法:" + stats[3] + "/" + stats[4], 45, 45, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("经验:" + stats[7] + "/" + stats[8], 45, 62, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("攻击:" + attack, 45, 80 - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString("防御:" + defense, 45, 97 - 1, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < itemTable.length; i++) {
				if (stats[9] == itemTable[i][0]) {
					g.drawString("武器:" + itemNames[itemTable[i][3]], 45, 114 - 1,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			for (int i = 0; i < itemTable.length; i++) {
				if (stats[10] == itemTable[i][0]) {
					g.drawString("服饰:" + itemNames[itemTable[i][3]], 45, 131 - 1,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			break;
		case MENU_ITEM:
			String amtstring = null;
			// updateUi filters out empty slots and holy water, and the remaining ids in itemTable
			// all have kinds 1 to 4, so amtstring is set here.
			switch (itemTable[selectedSlots[1]][1]) {
			case ITEM_WEAPON:
				amtstring = "攻击＋";
				break;
			case ITEM_ARMOUR:
				amtstring = "防御＋";
				break;
			case ITEM_HP:
				amtstring = "生命＋";
				break;
			case ITEM_MP:
				amtstring = "魔法＋";
				break;
			}
			g.setColor(0x0dc86e);
			g.fillRoundRect(45, 64 + cursor * 19 + 3, 95, 17, ROUND_RADIUS,
					ROUND_RADIUS);

			g.setColor(0x000000);
			g.drawString(itemNames[itemTable[selectedSlots[1]][3]], 50, 15,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(amtstring.concat(String.valueOf(itemTable[selectedSlots[1]][2])), 50, 35,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("使用", 50, 67, Graphics.TOP | Graphics.LEFT);
			g.drawString("丢弃", 50, 82, Graphics.TOP | Graphics.LEFT);

			g.setColor(0xFFFFFF);
			g.drawString(itemNames[itemTable[selectedSlots[1]][3]], 50, 15 + 1,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(amtstring.concat(String.valueOf(itemTable[selectedSlots[1]][2])), 50, 35 + 1,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("丢弃", 50, 82 + 1, Graphics.TOP | Graphics.LEFT);

			g.setColor(0xffffff);
			g.drawString("使用", 50, 67 + 1, Graphics.TOP | Graphics.LEFT);

			break;
		case MENU_SAVED:
			g.setColor(0x000000);
			g.drawString("存档成功！", 65, 15, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawString("存档成功！", 66, 15 - 1, Graphics.TOP | Graphics.LEFT);
			break;
		}
		for (int i = 0; i < 3; i++) {
			g.setColor(0x000000);
			g.drawString(menuItems[i], 6, 6 + i * 17 - 2, Graphics.TOP
					| Graphics.LEFT);
			g.setColor(0xF8F8F8);
			g.drawString(menuItems[i], 5, 6 + i * 17 - 2, Graphics.TOP
					| Graphics.LEFT);
		}

	}

	/**
	 * Frame example: with a four-entry frame table, frame 6 is drawn as frame 2 flipped; with the
	 * player's six entries, frame 9 is drawn as frame 3 flipped.
	 */
	public void drawSpriteAt(Graphics g, int index) {
		int tx = 7 + sprites[index].isoX() * 8;
		int ty = -15 + sprites[index].isoY() * 4 - 5;
		if (sprites[index].frame < sprites[index].frames.length) {
			if (isOnScreen(tx, ty, sprites[index].width, sprites[index].height)) {
				drawFrame(g, tx, ty, sprites[index].width,
						sprites[index].height, sprites[index].frame,
						actorImages[Math.abs(sprites[index].info[1])]);
			}
		} else {
			if (isOnScreen(tx, ty, sprites[index].width, sprites[index].height)) {
				// frames past the table are drawn mirrored
				drawFrameFlipped(g, tx, ty, sprites[index].width,
						sprites[index].height, sprites[index].frame
								- sprites[index].frames.length,
						actorImages[Math.abs(sprites[index].info[1])]);
			}
		}

	}

	/**
	 * One random streak per 35-pixel grid cell, 6 to 10 pixels long, redrawn on every frame.
	 */
	public void drawStatic(Graphics g) {
		int b = 0;
		for (int i = 0; i < screenHeight; i += 35) {
			for (int j = 0; j < screenWidth; j += 35) {
				b = 6 + (random.nextInt() >>> 1) % 5;
				drawGradientBar(g, j + (random.nextInt() >>> 1) % 35,
						i + (random.nextInt() >>> 1) % 35, b);
			}
		}
	}

	public void drawGradientBar(Graphics g, int x, int y, int height) {

		// Each step moves one pixel left and two down and brightens by 20 from grey 40, reaching
		// 220 at the tenth step.
		for (int i = 0; i < height; i++) {
			g.setColor(40 + i * 20, 40 + i * 20, 40 + i * 20);
			g.drawLine(x - i, y + (i << 1), x - i, (y + (i << 1)) + 1);
		}
	}

	/**
	 * One random speck per 10-pixel grid cell; drawSpeck draws a 2x2 block one time in five, a
	 * small plus one time in five, and otherwise a single pixel.
	 */
	public void drawSpeckles(Graphics g) {
		for (int i = 0; i < screenHeight; i += 10) {
			for (int j = 0; j < screenWidth; j += 10) {
				drawSpeck(g, j + (random.nextInt() >>> 1) % 10,
						i + (random.nextInt() >>> 1) % 10);
			}
		}
	}

	public void drawSpeck(Graphics g, int x, int y) {
		int b = (random.nextInt() >>> 1) % 5;
		if (b == 0) {
			g.setColor(0xffffff);
			g.fillRect(x, y, 2, 2);
		} else if (b == 1) {
			g.setColor(0xffffff);
			g.drawLine(x, y, x, y + 2);
			g.drawLine(x - 1, y + 1, x + 1, y + 1);
		} else {
			g.setColor(0xffffff);
			g.fillRect(x, y, 1, 1);
		}
	}

	/**
	 * Sets mapType for the level. Only for mapType 1 does it read the three snow layers, each
	 * snowW*snowH bytes, mapping byte values 0 to 2 through snowPalette and leaving any other
	 * value as 0.
	 */
	public void loadSnow(int currentMap) throws IOException {
		if (currentMap < 6)
			mapType = (byte) ((random.nextInt() >>> 1) % 2);
		else if (currentMap > 5 && currentMap < 11) {
			mapType = 2;
		} else
			mapType = -1;
		if (mapType == 1) {
			for (int i = 0; i < 3; i++) {
				snowData[i] = new byte[snowW[i] * snowH[i]];
				snowPixels[i] = new short[snowW[i] * snowH[i]];
				snowX[i] = (random.nextInt() >>> 1) % screenWidth;
				snowY[i] = (random.nextInt() >>> 1) % screenHeight;

				InputStream is = this.getClass().getResourceAsStream(
						"/res/data" + i + ".bin");

				for (int y = 0; y < snowH[i]; y++) {
					for (int x = 0; x < snowW[i]; x++) {
						int index = x + y * snowW[i];
						try {
							snowData[i][index] = (byte) is.read();
							for (byte a = 0; a < snowPalette.length; a++) {
								if (snowData[i][index] == a)
									snowPixels[i][index] = snowPalette[a];
							}
						} catch (IOException e) {
							System.out.println("ss" + e);
						}
					}
				}
				is.close();
			}
		}
	}

	/**
	 * A layer that has left the screen gets a new random x at the top edge, or at y 0 when it left
	 * sideways; otherwise it is drawn with DirectGraphics when the listed conditions hold.
	 */
	public void drawSnowLayer(Graphics g, int x, int y, int layer) {

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		if (y + snowH[layer] < 0 || y > screenHeight) {
			// If its beyond our parameters reset it
			snowX[layer] = (random.nextInt() >>> 1) % screenWidth;
			snowY[layer] = -snowH[layer];
		} else if (x > screenWidth || x + snowW[layer] < 0) {
			// Beyond our horizontal boundry reset it
			snowX[layer] = (random.nextInt() >>> 1) % screenWidth;
			snowY[layer] = 0;
		} else if (x + snowW[layer] > screenWidth && y + snowH[layer] > screenHeight
				|| x > 0 && y > 0) {
			dg.drawPixels(snowPixels[layer], true, 0, snowW[layer], x, y,
					snowW[layer], snowH[layer], 0, 0x115C);
		}

	}

	/**
	 * A 7-pixel-wide triangle pointing down, over four rows.
	 */
	public void drawDownArrow(Graphics g, int x, int y) {
		g.drawLine(x, y, x + 6, y);
		g.drawLine(x + 1, y + 1, x + 5, y + 1);
		g.drawLine(x + 2, y + 2, x + 4, y + 2);
		g.drawLine(x + 3, y + 3, x + 3, y + 3);
	}

	/**
	 * Bevelled box across the bottom of the screen; the two text lines sit at y 166 and 185.
	 */
	public void drawDialog(Graphics g) {
		g.setColor(0x584302);
		g.fillRoundRect(1, 164, screenWidth - 3, 40, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0x000000);
		g.drawRoundRect(3, 166, screenWidth - 7, 36, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0xa0a0a0);
		g.drawRoundRect(2, 165, screenWidth - 5, 38, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0xF8F8F8);
		g.drawRoundRect(1, 164, screenWidth - 3, 40, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0x505050);
		g.drawRoundRect(0, 163, screenWidth - 1, 42, ROUND_RADIUS,
				ROUND_RADIUS);
		g.setColor(0xffffff);
		final byte textLen = (byte) dialogues[sprites[talkSprite].info[2]]
				.length();
		// ten characters per line, two lines per page
		if (textPage + 1 > textPageCount) {
			// Only the final line remains, running from 10 * textPage to the end of the text.
			g.drawString(dialogues[sprites[talkSprite].info[2]].substring(10
					* textPage, textLen), 10, 166, Graphics.TOP
					| Graphics.LEFT);
		}

		else if (textPage + 1 == textPageCount) {
			// These are the last two lines, so the second one ends at the end of the text.
			g.drawString(dialogues[sprites[talkSprite].info[2]].substring(10
					* textPage, 10 * textPage + 10), 10, 166, Graphics.TOP
					| Graphics.LEFT);
			g.drawString(dialogues[sprites[talkSprite].info[2]].substring(
					10 * (textPage + 1), textLen), 10, 166 + 19,
					Graphics.TOP | Graphics.LEFT);
		}

		else if (textPage + 1 < textPageCount) {
			// More lines follow, so both lines are full and a blinking arrow is shown.
			g.drawString(dialogues[sprites[talkSprite].info[2]].substring(10
					* textPage, 10 * textPage + 10), 10, 166, Graphics.TOP
					| Graphics.LEFT);
			g.drawString(dialogues[sprites[talkSprite].info[2]].substring(
					10 * (textPage + 1), 10 * (textPage + 1) + 10), 10, 166
					+ 19, Graphics.TOP | Graphics.LEFT);
			if (blinkTick == 0) {
				drawDownArrow(g, 80, 200);
			}
			// blinkTick cycles from 0 to 5, so the arrow shows in one frame out of six.
			blinkTick = (blinkTick != 5) ? ++blinkTick : 0;
		}
	}

	/**
	 * Only state 2 has an action: loadImages for the splash, which drops the image in that state.
	 */
	public void onSplashStateChanged(int action) {
		switch (action) {
		case 2:
			loadImages(SCENE_SPLASH);
			break;
		}

	}

	/**
	 * Shop pages: the buy/sell choice, a buy list over shopData's items, a sell list over the bag,
	 * and a bag-full notice that any key turns back into the buy list.
	 */
	public void updateShop() {
		switch (shopState) {
		case 0:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				moveCursorDown(OPTION_COUNT - 1);
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				if (cursor == 0) {
					shopState = SHOP_BUY;
					cursor = 0;
				} else if (cursor == 1) {
					shopState = SHOP_SELL;
					cursor = 0;
				}
			} else if (keyBuffer[0] == KEY_SOFTKEY2) {
				// Leaving resumes the map through the negative scene number.
				nextScene = -prevScene;
			}
			break;
		case SHOP_BUY:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				moveCursorDown(shopData[shopIndex].length - 4);
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				for (int i = 0; i < itemTable.length; i++) {
					if (shopData[shopIndex][cursor + 3] == itemTable[i][0]) {
						// Buying needs gold of at least sale*10, and too little does nothing; a
						// full bag shows the bag-full page without charging.
						if (stats[13] >= itemTable[i][4] * 10) {
							if (addItem(itemTable[i][0])) {
								spendGold(itemTable[i][4] * 10);
							} else {
								shopState = SHOP_BAG_FULL;
							}
						}
					}
				}
			} else if (keyBuffer[0] == KEY_SOFTKEY2) {
				cursor = 0;
				shopState = 0;
			}
			break;
		case SHOP_SELL:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				moveCursorDown(inventory.length - 1);
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				if (inventory[cursor] != 0) {
					for (int i = 0; i < itemTable.length; i++) {
						if (inventory[cursor] == itemTable[i][0]) {
							// Selling pays half the price, (sale*10) >> 1, and empties the slot.
							// Example: the MP restore with sale 3 sells for 15, and holy water,
							// with sale 0, sells for nothing.
							addGold((itemTable[i][4] * 10) >> 1);
							clearSlot(cursor);
						}
					}
				}
			} else if (keyBuffer[0] == KEY_SOFTKEY2) {
				cursor = 0;
				shopState = 0;
			}
			break;
		case SHOP_BAG_FULL:
			if (keyBuffer[0] != 0) {
				shopState = SHOP_BUY;
			}
			break;
		}
	}

	/**
	 * Draws the large shop panel and a gold box below it, then the page for shopState.
	 */
	public void drawShop(Graphics g) {
		int ns = 0;
		int sc = 0;
		int span = 5;
		int lineSpacing = 5;
		int offset = 5;
		g.setColor(0x584302);
		g.fillRoundRect(22 - offset * 4, 21 - offset * 3, screenWidth - 43 + offset * 6,
				80 + offset * 4, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0x000000);
		g.drawRoundRect(24 - offset * 4, 23 - offset * 3, screenWidth - 47 + offset * 6,
				76 + offset * 4, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0xa0a0a0);
		g.drawRoundRect(23 - offset * 4, 22 - offset * 3, screenWidth - 45 + offset * 6,
				78 + offset * 4, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0xF8F8F8);
		g.drawRoundRect(22 - offset * 4, 21 - offset * 3, screenWidth - 43 + offset * 6,
				80 + offset * 4, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0x505050);
		g.drawRoundRect(21 - offset * 4, 20 - offset * 3, screenWidth - 41 + offset * 6,
				82 + offset * 4, ROUND_RADIUS, ROUND_RADIUS);

		g.setColor(0x584302);
		g.fillRoundRect(61, 106 + (offset << 1) - 2, screenWidth - 63,
				20, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0x000000);
		g.drawRoundRect(63, 108 + (offset << 1) - 2, screenWidth - 67,
				16, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0xa0a0a0);
		g.drawRoundRect(62, 107 + (offset << 1) - 2, screenWidth - 65,
				18, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0xF8F8F8);
		g.drawRoundRect(61, 106 + (offset << 1) - 2, screenWidth - 63,
				20, ROUND_RADIUS, ROUND_RADIUS);
		g.setColor(0x505050);
		g.drawRoundRect(60, 105 + (offset << 1) - 2, screenWidth - 61,
				22, ROUND_RADIUS, ROUND_RADIUS);

		g.setColor(0x000000);
		g.drawString("钱：" + stats[13], 66, 108 + offset, Graphics.TOP
				| Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString("钱：" + stats[13], 66, 109 + offset,
				Graphics.TOP | Graphics.LEFT);

		switch (shopState) {
		case 0:
			g.setColor(0x0dc86e);
			lineSpacing = 17;

			// A cursor left beyond the two choices by a longer list is reset here.
			if (cursor < OPTION_COUNT) {
				g.fillRoundRect(27, 57 + cursor * 20 - 5, 75, lineSpacing,
						ROUND_RADIUS, ROUND_RADIUS);
			} else {
				cursor = 0;
			}

			g.setColor(0x000000);
			g.drawString(dialogues[shopData[shopIndex][2]], 28, 28, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("买", 28, 50, Graphics.TOP | Graphics.LEFT);
			g.drawString("卖", 28, 70, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawString(dialogues[shopData[shopIndex][2]], 28, 29,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("买", 28, 51, Graphics.TOP | Graphics.LEFT);
			g.drawString("卖", 28, 71, Graphics.TOP | Graphics.LEFT);
			break;
		case SHOP_BUY:
			ns = 0;
			lineSpacing = 15;
			sc = 0;
			span = 5;
			byte gl = (byte) cursor;
			// Pages of five, as in the battle item list, capped at the number of items for sale.
			// Example: cursor 12 gives jit 10 and span 15, which is capped to 14, so items 10 to
			// 13 are listed.
			byte jit = (byte) (cursor / span * span);
			if (gl >= jit) {
				gl -= jit;
				ns = jit;
				span += jit;
				if (span > shopData[shopIndex].length - 3)
					span = (byte) (shopData[shopIndex].length - 3);
			}

			g.setColor(0x0dc86e);
			g.fillRoundRect(27 - offset * 4, 25 + gl * (lineSpacing + 2) - offset * 2,
					30 + 115, lineSpacing, ROUND_RADIUS, ROUND_RADIUS);
			while (ns < span) {
				for (int i = 0; i < itemTable.length; i++) {
					if (shopData[shopIndex][ns + 3] == itemTable[i][0]) {
						g.setColor(0x000000);
						g.drawString(itemNames[itemTable[i][3]]
								+ "$"
										+ ((itemTable[i][4]) * 10),
										30 - offset * 4, 25 + sc * (lineSpacing + 2) - offset * 3,
										Graphics.TOP | Graphics.LEFT);
						// Items the player cannot afford are drawn grey.
						if (stats[13] >= itemTable[i][4] * 10) {
							g.setColor(0xffffff);
						} else {
							g.setColor(0xbdbdbd);
						}
						g.drawString(itemNames[itemTable[i][3]]
								+ "$"
										+ ((itemTable[i][4]) * 10),
										30 - offset * 4, 26 + sc * (lineSpacing + 2) - offset * 3,
										Graphics.TOP | Graphics.LEFT);
					}
				}
				ns++;
				sc++;
			}
			break;
		case SHOP_SELL:
			ns = 0;
			lineSpacing = 15;
			sc = 0;
			span = 5;
			gl = (byte) cursor;
			jit = (byte) (cursor / span * span);

			if (gl >= jit) {
				gl -= jit;
				ns = jit;
				span += jit;
				if (span > inventory.length)
					span = (byte) inventory.length;
			}
			g.setColor(0x0dc86e);
			g.fillRoundRect(27 - offset * 4, 25 + gl * (lineSpacing + 2) - offset * 2,
					30 + 115, lineSpacing, ROUND_RADIUS, ROUND_RADIUS);

			while (ns < span) {
				if (inventory[ns] != 0) {
					for (int i = 0; i < itemTable.length; i++) {
						if (inventory[ns] == itemTable[i][0]) {
							g.setColor(0x000000);
							g.drawString(itemNames[itemTable[i][3]]
									+ "$"
											+ ((itemTable[i][4] * 10) >> 1),
											30 - offset * 4, 25 + sc * (lineSpacing + 2) - offset * 3,
											Graphics.TOP | Graphics.LEFT);
							g.setColor(0xffffff);
							g.drawString(itemNames[itemTable[i][3]]
									+ "$"
											+ ((itemTable[i][4] * 10) >> 1),
											30 - offset * 4, 26 + sc * (lineSpacing + 2) - offset * 3,
											Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					g.setColor(0xffffff);
					g.drawString("-----", 30 - offset * 4, 25 + sc
							* (lineSpacing + 2) - offset * 2, Graphics.TOP | Graphics.LEFT);
				}
				ns++;
				sc++;
			}
			break;
		case SHOP_BAG_FULL:
			g.setColor(0x000000);
			g.drawString("包满了", 45, 55, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString("包满了", 45, 56, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	/**
	 * onSceneChanged's request moves the splash to state 1. State 1 blocks the game thread for one
	 * second and then requests the title.
	 */
	public void updateSplash() {
		if (requestedSplash != splashState) {
			splashState = requestedSplash;
			onSplashStateChanged(splashState);
		}
		if (splashState == 1) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			nextScene = SCENE_TITLE;
		}
	}

	/**
	 * Centres the splash image on a white background.
	 */
	public void drawSplash(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (splashState == 1) {
			g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1,
					(screenHeight - splashImage.getHeight()) >> 1,
					Graphics.TOP | Graphics.LEFT);
		} else if (splashState == 2) {
			g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1,
					(screenHeight - splashImage.getHeight()) >> 1,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Switches on prevScreen, the screen just left, so the menu cursor returns to the entry that
	 * led there: 2 for about, 3 for help. Leaving the story resets where its text starts.
	 */
	public void onScreenChanged(int screenChangedTo) {
		switch (prevScreen) {
		case SCREEN_MENU:
			cursor = 0;
			break;
		case SCREEN_ABOUT:
			cursor = 2;
			break;
		case SCREEN_HELP:
			cursor = 3;
			break;
		case SCREEN_PICTURE:
			cursor = 0;
			break;
		case SCREEN_STORY:
			storyY = 193;
			break;
		}

	}

	/**
	 * Per-tick title logic; a screen change is committed and its hook run before keys are handled.
	 */
	public void updateScreen() {
		if (requestedScreen != screenState) {
			prevScreen = screenState;
			screenState = requestedScreen;
			onScreenChanged(screenState);
		}
		switch (screenState) {
		case SCREEN_MENU:
			if (keyBuffer[0] == KEY_LEFT_ARROW) {
				moveCursorUp(0);
			} else if (keyBuffer[0] == KEY_RIGHT_ARROW) {
				moveCursorDown(4);
			} else if (keyBuffer[0] == KEY_SOFTKEY1 || keyBuffer[0] == Canvas.KEY_NUM5
					|| keyBuffer[0] == KEY_SOFTKEY3) {
				if (cursor == 0) {
					// new game
					currentLevel = 0;
					// New game stats: level 1, HP 22/22, MP 15/15, attack 15, defence 11,
					// experience 0 of 14, weapon 17, armour 1, accessory 0, face frame 0, 50 gold,
					// spell cost 5.
					setStats(1, 22, 22, 15, 15, 15, 11, 0, 14, 17, 1, 0, 0,
							50, 5);
					for (int i = 0; i < inventory.length; i++) {
						inventory[i] = 0;
					}
					// Starts with one id 2 item, a small HP restore of 20.
					addItem(2);
					// currentLevel 0 differs from nextLevel 1, so the first map tick loads level 1
					// with the player at cell (3, 3) in frame 3, the standing frame for y+1.
					nextLevel = 1;
					startCol = 3;
					startRow = 3;
					startDir = 3;
					eventStage = 1;
					requestedScreen = SCREEN_STORY;
				} else if (cursor == 1) {
					if (loadGame()) {
						requestedScreen = SCREEN_LOADING;
					}
				} else if (cursor == 2) {
					requestedScreen = SCREEN_ABOUT;
				} else if (cursor == 3) {
					requestedScreen = SCREEN_HELP;
				} else if (cursor == 4) {
					requestedScreen = SCREEN_EXIT;
				}
			}
			break;
			
		case SCREEN_STORY:
			// The story scrolls 2 pixels per tick until its last line passes above the top; then,
			// or on any key, the map starts.
			if (storyY < -(textFont.getHeight() * storyLines.length
					- 10))
				requestedScreen = SCREEN_LOADING;
			else
				storyY -= 2;
			if (keyBuffer[0] != 0) {
				nextScene = SCENE_MAP;
			}
			break;
			
		case SCREEN_LOADING:
			
			// The map's onSceneChanged loads the images, and updateMap then loads nextLevel.
			nextScene = SCENE_MAP;
			break;
			
			
		case SCREEN_ABOUT:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				if (cursor > 0) {
					cursor--;
				} else {
					cursor = 0;
				}
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				// Scrolls down a line only while the last paint reported more text below.
				if (canScrollDown) {
					cursor++;
				}
			}else if (keyBuffer[0] == KEY_SOFTKEY2) {
				requestedScreen = SCREEN_MENU;
			}
			break;
			
		case SCREEN_HELP:
			if (keyBuffer[0] == KEY_UP_ARROW) {
				if (cursor > 0) {
					cursor--;
				} else {
					cursor = 0;
				}
			} else if (keyBuffer[0] == KEY_DOWN_ARROW) {
				if (canScrollDown) {
					cursor++;
				}
			}else if (keyBuffer[0] == KEY_SOFTKEY2) {
				requestedScreen = SCREEN_MENU;
			}
			break;
		case SCREEN_EXIT:
			// Repainting stops before exitGame is called on the Angel instance.
			repaintEnabled = false;
			Angel.getInstance().exitGame();
			break;	
		case SCREEN_PICTURE:
			// Counts 15 ticks on the picture, then shows the menu.
			if (fadeCounter < FADE_STEPS * 3) {
				fadeCounter++;
			} else {
				fadeCounter = 6;
				requestedScreen = SCREEN_MENU;
			}
			break;	
		}
	}

	/**
	 * Draws the title screens. The loading screen also resets shopState, and the text screens
	 * record canScrollDown.
	 */
	public void drawScreen(Graphics g) {
		
		switch (screenState) {
		case SCREEN_MENU:
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.drawImage(popImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(menuImage, 37, 180, Graphics.TOP | Graphics.LEFT);
			int color = 0x0676f5;
			int color2 = 0x000000;
			// Opening the store without creating it throws when no save exists, which turns the
			// continue entry red.
			if (cursor == 1) {
				// "continue" is shown in red when there is no save
				try {
					RecordStore.openRecordStore("is.dat", false).closeRecordStore();
				} catch (RecordStoreException rse) {
					color = 0xff0000;
				}
			}
			
			g.setColor(color2);
			// One title entry at a time: cursor 0 to 4 selects menuItems 5 to 9.
			g.drawString(menuItems[cursor + TITLE_ITEMS], 88, 184, Graphics.HCENTER
					| Graphics.TOP);
			g.setColor(color);
			g.drawString(menuItems[cursor + TITLE_ITEMS], 88, 184 + 1,
					Graphics.HCENTER | Graphics.TOP);
		
			break;
		case SCREEN_LOADING:
			shopState = 0;
			
			g.setColor(0x584302);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.drawString("加载中", 65, 93, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawString("加载中", 65, 93 + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawRect(0, 0, screenWidth - 2, screenHeight - 2);
			g.setColor(0xF00000);
			break;
		case SCREEN_ABOUT:
			
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.setColor(0x9B06FA);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFCF902);
			g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
			g.setColor(0xFFFFFF);
			canScrollDown = drawWrappedText(g, textBox, aboutText,
					bodyFont, cursor);

			break;
		case SCREEN_HELP:
			
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.setColor(0x9B06FA);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFCF902);
			g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
			g.setColor(0xFFFFFF);
			canScrollDown = drawWrappedText(g, textBox, helpText,
					bodyFont, cursor);
			break;
		case SCREEN_PICTURE:
			g.drawImage(popImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case SCREEN_STORY:
			
			g.setColor(0x9B06FA);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFCF902);
			g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
			// The clip keeps story lines between y 10 and 15 pixels above the bottom.
			g.setClip(0, 10, screenWidth, screenHeight - 25);
			g.setColor(0xffffff);
			int t = 0;
			while (t < storyLines.length) {
				drawOutlinedText(g, storyLines[t], 0xffffff, 0x58f8, 10, storyY
						+ (t * textFont.getHeight()),
						Graphics.TOP | Graphics.LEFT, textFont);
				t++;
			}
			break;
	
		}
	}

	/**
	 * Draws at the top-left when tst is false or when the image is at least partly on screen.
	 */
	public void drawImageMaybe(Graphics g, Image image, int x, int y,
			boolean tst) {
		boolean draw = true;
		int imageW = image.getWidth();
		int imageH = image.getHeight();
		if (tst && !isOnScreen(x, y, imageW, imageH))
			draw = false;
		if (draw) {
			drawTile(g, x, y, imageW, imageH, 0, image);
		}
	}

	/**
	 * Drawing errors, such as a null image, are logged so the rest of the frame still draws.
	 */
	public void drawTile(Graphics g, int x, int y, int w, int h, int offset,
			Image image) {
		try {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception ne) {
			System.out.println("Error_Maptile: " + ne);
		}
	}

	// draws the image mirrored horizontally one column at a time
	public void drawCenteredTiles(Image image, int x, int y, Graphics g) {
		// Builds a horizontal mirror one column at a time: for column i the clip exposes x = baseX
		// + i - 1, where image column width - 1 - i lands. Example: a 4-pixel image puts its
		// column 3 at baseX - 1 and its column 0 at baseX + 2. The clip is reset to the whole
		// canvas after each column.
		int baseX = x - image.getWidth() / 2;
		int baseY = y - image.getHeight();
		for (int i = 0; i < image.getWidth(); i++) {
			g.setClip(baseX + i - 1, baseY, 1, image.getHeight());
			g.drawImage(image, baseX - image.getWidth() + 2 * i, baseY,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Converts top-left to the bottom-centre point that drawCenteredTiles expects, which converts
	 * it back, so the mirror covers x - 1 to x + width - 2.
	 */
	public void drawObjectImage(Graphics g, int x, int y, int imageW,
			int imageH, int offset, Image image) {
		try {
			imageW = image.getWidth();
			imageH = image.getHeight();
			int cx = x + imageW / 2;
			int cy = y + imageH;
			drawCenteredTiles(image, cx, cy, g);
		} catch (Exception ne) {
			System.out.println("Error_ObjectR" + ne);
		}
	}

	public void drawImageMirrored(Graphics g, Image image, int x, int y,
			boolean tst) {
		boolean draw = true;
		int imageW = image.getWidth();
		int imageH = image.getHeight();
		if (tst && !isOnScreen(x, y, imageW, imageH))
			draw = false;
		if (draw) {
			drawObjectImage(g, x, y, imageW, imageH, 0, image);
		}
	}

	public void drawFrame(Graphics g, int x, int y, int frmW, int frmH,
			int frm, Image image) {
		// Frames are laid out row by row in the sheet. Example: a 68-pixel sheet of 17-pixel
		// frames holds 4 per row, so frame 6 is column 2, row 1, and the sheet is drawn at x - 34,
		// y - frmH.
		int framesPerRow = image.getWidth() / frmW;
		g.setClip(x, y, frmW, frmH);
		g.drawImage(image, (x - (frm % framesPerRow) * frmW), (y - (frm / framesPerRow)
				* frmH), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawFrameFlipped(Graphics g, int x, int y, int frmW, int frmH,
			int frm, Image image) {
		int framesPerRow = image.getWidth() / frmW;
		int left = x - (frm % framesPerRow) * frmW;
		int top = y - (frm / framesPerRow) * frmH;
		g.setClip(x, y, frmW, frmH);
		g.clipRect(x, y, frmW, frmH);
		// With the sheet flipped and its right edge at x + frmW + column * frmW, the wanted
		// frame's mirror lands exactly in the clip at x.
		DirectUtils.getDirectGraphics(g).drawImage(image, x + frmW + (x - left),
				(top), Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the whole image flipped horizontally with its top-left corner at (x, y).
	 */
	public void drawDirect(Graphics g, Image image, int x, int y) {
		DirectUtils.getDirectGraphics(g).drawImage(image, x, y,
				Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
	}

	/**
	 * True when the rectangle touches the screen, edges included.
	 */
	public boolean isOnScreen(int x, int y, int width, int height) {
		if (x + width >= 0 && x <= screenWidth && y + height >= 0
				&& y <= screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Sprites are 2 half-cells square, and the union of both spans must be under 4, so they are
	 * near when both coordinate differences are below 2. Example: (3, 3) and (4, 4) span 3 and are
	 * near; (3, 3) and (5, 3) span 4 and are not.
	 */
	public boolean isNear(int x1, int y1, int x2, int y2) {
		int xleft = 0;
		int xright = 0;
		int ytop = 0;
		int ybottom = 0;
		if (x1 < x2) {
			xleft = x1;
			xright = x2 + 2;
		} else {
			xleft = x2;
			xright = x1 + 2;
		}
		if (y1 < y2) {
			ytop = y1;
			ybottom = y2 + 2;
		} else {
			ytop = y2;
			ybottom = y1 + 2;
		}

		if ((xright - xleft) < 4 && (ybottom - ytop) < 4) {
			return true;
		}
		return false;
	}

	/**
	 * Clears stats, bag and progress; images, sprites and requestedScreen are kept, so the next
	 * title visit opens on its menu.
	 */
	public void resetGame() {
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		for (int i = 0; i < inventory.length; i++) {
			inventory[i] = 0;
		}
		startCol = 0;
		startRow = 0;
		startDir = 0;
		prevScene = 0;
		nextLevel = 0;
		eventStage = 0;
		currentLevel = 0;
	}

	
	/**
	 * Reads record 1 in saveGame's order: fifteen ints, ten bytes, column and row ints, then the
	 * frame, scene, level and stage bytes. The saved position becomes the start cell, so the map
	 * entered next reloads that level with the player there. Any failure, including a missing
	 * save, returns false.
	 */
	public boolean loadGame() {
		try {
			saveStore = RecordStore.openRecordStore("is.dat",
					false);
			// load stats
			if (saveStore == null) {
				return false;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(saveStore
					.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < stats.length; i++) {
				stats[i] = dis.readInt();
			}
			for (int i = 0; i < inventory.length; i++) {
				inventory[i] = dis.readByte();
			}
			startCol = dis.readInt();
			startRow = dis.readInt();
			startDir = dis.readByte();
			prevScene = dis.readByte();
			nextLevel = dis.readByte();
			eventStage = dis.readByte();
			bais.close();
			dis.close();
			saveStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.err.println("E: " + e);
			try {
				saveStore.closeRecordStore();
			} catch (Exception ce) {
			}
			return false;
		}
	}

	/*
	 * 保存游戏
	 */
	public boolean saveGame() {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			for (int i = 0; i < stats.length; i++) {
				dos.writeInt(stats[i]);
			}
			for (int i = 0; i < inventory.length; i++) {
				dos.writeByte(inventory[i]);
			}
			// store location
			dos.writeInt(sprites[0].x / 2);
			dos.writeInt(sprites[0].y / 2);
			dos.writeByte(sprites[0].frame);
			// store scene
			dos.writeByte(prevScene);
			// store map to load
			dos.writeByte(nextLevel);
			dos.writeByte(eventStage);
			// The record is built in memory before the store is opened, so a failure while writing
			// the stream never leaves a partial record.
			byte[] ba = baos.toByteArray();
			baos.close();
			dos.close();
			// store data
			saveStore = RecordStore.openRecordStore("is.dat",
					true);
			// A new store's first record gets id 1, which is the id loadGame reads and later saves
			// overwrite.
			if (saveStore.getNumRecords() == 0) {
				// has no records
				// make a new record
				saveStore.addRecord(ba, 0, ba.length);
			} else {
				// overwrite the record
				saveStore.setRecord(1, ba, 0, ba.length);
			}

			saveStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Pause screen; its corner label marks the resume key.
	 */
	public void drawPaused(Graphics g) {
		g.setColor(0x0e4a71);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		g.setColor(0xFFFFFF);
		g.drawString("游戏暂停中", 30, 40, Graphics.TOP | Graphics.LEFT);
		g.drawString("继续", screenWidth - 35, screenHeight - 20, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Game loop: latch keys, update, repaint and wait for painting to finish, then wait 67 ms,
	 * about 15 ticks a second. An exception escaping a tick ends the game through exitGame.
	 */
	public void run() {
		Thread thisThread = Thread.currentThread();
		try {
			while (thisThread == gameThread) {
				updateKeys();
				update();
				if (repaintEnabled) {
					// serviceRepaints makes paint run before the next update, which the battle
					// animation counter relies on.
					repaint();
					serviceRepaints();
				}
				try {
					synchronized (this) {
						this.wait(67);
					}
				} catch (InterruptedException ie) {
					System.err.println("RunErr: " + ie);
				}
			}
		} catch (Exception e) {
			System.err.println(e);
			Angel.getInstance().exitGame();
		}
	}
}
