/*
 * Drives the menu SOFT2 opens on the map, saving and continuing, and useItem and addExp called
 * directly, checking stats and bag slots after each step.
 */
package angel;

import static angel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void gameMenuShowsStatusUsesAndDiscardsItemsSavesAndQuits()
			throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.press(SOFT2);
		assertEquals(3, p.i("scene"));
		p.press(SOFT2);
		assertEquals(7, p.i("scene"));
		p.press(SOFT2, SELECT);
		assertEquals(4, p.i("uiState"));
		p.press(SOFT2, DOWN, SELECT);
		assertEquals(2, p.i("uiState"));
		int[] stats = p.stats();
		byte[] bag = p.inventory();
		stats[1] = 10;
		bag[1] = 9;
		p.press(SELECT);
		assertEquals(5, p.i("uiState"));
		// Slot 0's starting item 2 raises HP from 10 to the maximum 22 and empties the slot.
		p.press(SELECT);
		assertEquals(22, stats[1]);
		assertEquals(0, bag[0]);
		p.press(DOWN, SELECT, SELECT);
		// Item 9 equips by swapping: stats[10] goes from 1 to 9 and the old 1 drops into slot 1.
		assertEquals(9, stats[10]);
		assertEquals(1, bag[1]);
		p.press(SELECT, DOWN, SELECT);
		assertEquals(0, bag[1]);
		p.press(SOFT2);
		assertEquals(1, p.i("cursor"));
		p.press(DOWN, SELECT, SELECT);
		assertEquals(6, p.i("uiState"));
		p.press(SELECT, DOWN, SELECT);
		assertEquals(2, p.i("scene"));
		assertEquals(1, p.i("screenState"));
	}

	@Test
	public void savedGameContinuesFromTheTitle() throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.go(3, 4, 6);
		p.set("eventStage", 2);
		p.stats()[13] = 123;
		p.inventory()[3] = 5;
		p.press(SOFT2, DOWN, DOWN, SELECT, SELECT, SELECT, DOWN, SELECT);
		// The keys save, then quit to the title, where gold reads 0, so the values after
		// continuing come from the save.
		assertEquals(0, p.stats()[13]);
		p.press(RIGHT, SELECT);
		while (p.i("scene") != 7 || p.i("currentLevel") != 3) {
			p.tick();
		}
		assertEquals(123, p.stats()[13]);
		assertEquals(5, p.inventory()[3]);
		assertEquals(2, p.i("eventStage"));
		assertEquals(8, p.sprites()[0].x);
		assertEquals(12, p.sprites()[0].y);
	}

	@Test
	public void itemsEquipBySwappingOrHealUpToTheMaximum() throws Exception {
		Phone p = new Phone();
		p.newGame();
		GameCanvas g = p.game;
		int[] stats = p.stats();
		byte[] bag = p.inventory();
		bag[0] = 12;
		assertTrue(g.useItem(0));
		assertEquals(12, stats[9]);
		// Item 12 takes stats[9], and the 17 held there goes back to slot 0.
		assertEquals(17, bag[0]);
		stats[3] = 5;
		bag[1] = 3;
		assertTrue(g.useItem(1));
		assertEquals(15, stats[3]);
		assertEquals(0, bag[1]);
		bag[2] = 16;
		assertFalse(g.useItem(2));
		assertEquals(16, bag[2]);
	}

	@Test
	public void experienceRaisesLevelsAndCarriesTheRest() throws Exception {
		Phone p = new Phone();
		p.newGame();
		int[] stats = p.stats();
		p.game.addExp(20);
		// 20 at level 1 passes the 14 needed: level 2 with 6 carried and 30 needed next.
		assertArrayEquals(new int[] { 2, 28, 28, 20, 20, 16, 12, 6, 30 },
				java.util.Arrays.copyOf(stats, 9));
		stats[1] = 3;
		p.game.addExp(100);
		// 6 + 100 = 106 passes 30, leaving 76, which passes the next 63, leaving 13 at level 4; HP
		// 3 is refilled to the new 38.
		assertArrayEquals(new int[] { 4, 38, 38, 30, 30, 20, 15, 13, 130 },
				java.util.Arrays.copyOf(stats, 9));
	}
}
