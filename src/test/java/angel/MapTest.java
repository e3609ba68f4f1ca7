/*
 * Checks new-game stats, walking and collision, level triggers, talk paging, loading every level
 * and the pause on hide. Going by the positions asserted, holding '7' walks to higher y, '3' to
 * lower y, '1' to lower x and '9' to higher x, one unit per tick.
 */
package angel;

import static angel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
	@Test
	public void newGameSetsTheStatsAndTheStoryEndsOnLevelOne() throws Exception {
		Phone p = new Phone();
		p.toTitle();
		p.press(SELECT);
		assertEquals(11, p.i("screenState"));
		int y = p.i("storyY");
		p.tick();
		assertEquals(y - 2, p.i("storyY"));
		p.until("scene", 7);
		p.tick();
		assertArrayEquals(new int[] { 1, 22, 22, 15, 15, 15, 11, 0, 14, 17, 1,
				0, 0, 50, 5 }, p.stats());
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				p.inventory());
		assertEquals(1, p.i("currentLevel"));
		Sprite me = p.sprites()[0];
		assertEquals(6, me.x);
		assertEquals(6, me.y);
		assertEquals(3, me.frame);
	}

	@Test
	public void walkingTurnsStopsAtBlocksSpritesAndEdgesAndTheViewFollows()
			throws Exception {
		Phone p = new Phone();
		p.newGame();
		Sprite[] s = p.sprites();
		int npc = p.find(1, 3);
		int x = s[npc].x, y = s[npc].y;
		p.ticks(12);
		assertTrue(s[npc].x != x || s[npc].y != y);
		p.keepOnly(-1);
		// Sprite 1 stands one cell to the player's lower-x side, so pressing '1' turns the player
		// to frame 0 but never moves it off x 6.
		s[1].setup(4, 6, 17, 28, 0, new byte[4]);
		s[1].setInfo(1, -1, 0, 0, 0);
		p.hold('1', 1);
		assertEquals(0, s[0].frame);
		assertEquals(6, s[0].x);
		p.hold('1', 3);
		assertEquals(6, s[0].x);
		// The block at cell 3,7 stops the walk down at y 12.
		p.hold('7', 10);
		assertEquals(3, s[0].frame);
		assertEquals(6, s[0].x);
		assertEquals(12, s[0].y);
		// With the camera at -12,2 the player at 6,12 projects to isoX (6+12) - (12-2) = 8 and
		// isoY 18 + 10 = 28.
		assertEquals(-12, GameCanvas.camX);
		assertEquals(2, GameCanvas.camY);
		assertEquals(0x2060FF, p.pixel(80, 95));
		p.hold('3', 16);
		// Sixteen ticks would pass y 0; the map's edge holds the player there.
		assertEquals(0, s[0].y);
		assertEquals(0x2060FF, p.pixel(80, 95));
	}

	@Test
	public void triggerLoadsItsLevelAndStageThreeTurnsLevelOneIntoSix()
			throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.keepOnly(-1);
		Sprite me = p.sprites()[0];
		me.setPosition(20, 2);
		me.frame = 9;
		p.hold('9', 1);
		assertEquals(2, p.i("currentLevel"));
		// 2,10 is cell 1,5 of the new level at two units per cell; the frame carries over.
		assertEquals(2, me.x);
		assertEquals(10, me.y);
		assertEquals(9, me.frame);
		p.keepOnly(-1);
		p.set("eventStage", 3);
		me.setPosition(2, 18);
		me.frame = 0;
		p.hold('1', 1);
		// With eventStage 3 this walk from 2,18 on level 1 arrives on level 6 at 18,4.
		assertEquals(6, p.i("currentLevel"));
		assertEquals(18, me.x);
		assertEquals(4, me.y);
	}

	@Test
	public void collisionBlocksTheEdgeTilesSpritesAndTriggers() throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.keepOnly(-1);
		GameCanvas g = p.game;
		// Arguments are the sprite slot, x and y; x -1 and 23 are blocked at the edges of the
		// 12-column level, while 22 is free.
		assertTrue(g.isBlocked(0, -1, 6));
		assertTrue(g.isBlocked(0, 23, 6));
		assertFalse(g.isBlocked(0, 22, 6));
		assertFalse(g.isBlocked(0, 6, 12));
		assertTrue(g.isBlocked(0, 5, 13));
		// A mirrored tile blocks like its plain value.
		byte[][] map = (byte[][]) p.get("mapData");
		// mapData is indexed row first, as everyLevelFileLoads shows, so this is column 3 of row
		// 7.
		map[7][3] = -61;
		assertTrue(g.isBlocked(0, 6, 13));
		// A trigger blocks everyone, and only the player's touch picks the next level.
		assertTrue(g.isBlocked(1, 22, 0));
		assertEquals(1, p.i("nextLevel"));
		assertTrue(g.isBlocked(0, 22, 0));
		assertEquals(2, p.i("nextLevel"));
		// A monster that walks into the player starts the battle.
		Sprite m = p.sprites()[2];
		m.setup(8, 6, 17, 28, 0, new byte[4]);
		m.setInfo(2, 4, 1, 0, 0);
		assertTrue(g.isBlocked(2, 7, 6));
		// monsterIndex comes from the monster's info[2], set to 1 above, and interactTarget names
		// its slot.
		assertEquals(4, p.i("nextScene"));
		assertEquals(2, p.i("interactTarget"));
		assertEquals(1, p.i("monsterIndex"));
	}

	@Test
	public void talkPagesTwoLinesOfTenAndCloses() throws Exception {
		Phone p = new Phone();
		p.newGame();
		int k = p.find(1, 3);
		p.face(k);
		p.press('5');
		Sprite[] s = p.sprites();
		// 58 characters make lines 0 to 5: three pages.
		assertEquals(k, p.i("talkSprite"));
		assertEquals(5, p.i("textPageCount"));
		assertEquals(4, s[k].frame);
		// blinkTick is zeroed before each paint so the first and last pages are compared at the
		// same blink phase.
		p.set("blinkTick", 0);
		p.game.paint(p.screen);
		assertEquals(0xFFFFFF, p.pixel(83, 200));
		int y = s[0].y;
		// While the box is open, walking keys leave the player where it is.
		p.hold('7', 2);
		assertEquals(y, s[0].y);
		p.press('5');
		assertEquals(2, p.i("textPage"));
		p.press('5');
		assertEquals(4, p.i("textPage"));
		p.set("blinkTick", 0);
		p.game.paint(p.screen);
		assertEquals(0x584302, p.pixel(83, 200));
		p.press('5');
		assertEquals(-1, p.i("talkSprite"));
		assertEquals(7, p.i("scene"));
	}

	@Test
	public void everyLevelFileLoads() throws Exception {
		Phone p = new Phone();
		// Per row: level, width and height in cells, expected currentMap and spawn count; every
		// trigger a level loads names that level first.
		int[][] levels = { { 1, 12, 20, 0, 3 }, { 2, 20, 10, 0, 6 },
				{ 3, 12, 12, 1, 2 }, { 6, 12, 20, 1, 3 }, { 11, 10, 10, 2, 4 } };
		for (int[] l : levels) {
			p.game.loadMap(l[0]);
			byte[][] map = (byte[][]) p.get("mapData");
			assertEquals(l[2], map.length);
			assertEquals(l[1], map[0].length);
			assertEquals(l[3], p.i("currentMap"));
			assertEquals(l[4], ((byte[]) p.get("spawnIds")).length);
			for (byte[] trigger : (byte[][]) p.get("triggerTable")) {
				assertEquals(l[0], trigger[0]);
			}
		}
	}

	@Test
	public void hidingTheCanvasPausesTheMapUntilTheRightSoftKey()
			throws Exception {
		Phone p = new Phone();
		p.toTitle();
		p.game.hideNotify();
		// On the title, hiding changes nothing; only the map pauses.
		assertEquals(Boolean.TRUE, p.get("running"));
		p.newGame();
		p.keepOnly(-1);
		p.game.hideNotify();
		Sprite me = p.sprites()[0];
		p.hold('7', 3);
		assertEquals(6, me.y);
		assertEquals(0x0e4a71, p.pixel(5, 5));
		p.press(SOFT2);
		assertEquals(Boolean.TRUE, p.get("running"));
		assertEquals(7, p.i("scene"));
		p.hold('7', 3);
		assertEquals(9, me.y);
	}
}
