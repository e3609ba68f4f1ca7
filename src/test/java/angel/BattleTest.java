/*
 * Plays the shop, battles and the boss story through Phone and checks the game's private fields
 * after each step. Each test stages a talk or a fight by moving sprites or writing fields, then
 * ticks until a state number comes up; scene 4 is a battle, 5 the shop and 7 the map.
 */
package angel;

import static angel.Phone.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class BattleTest {
	@Test
	public void merchantOpensTheShopThatBuysAndSells() throws Exception {
		Phone p = new Phone();
		p.newGame();
		// The greeting's 20 characters fill exactly one page.
		p.talk(p.find(1, 1));
		assertEquals(5, p.i("scene"));
		int[] stats = p.stats();
		byte[] bag = p.inventory();
		p.press(SELECT, SELECT);
		// The purchase takes 20 of the new game's 50 gold and puts item 2 in slot 1, the first
		// free one.
		assertEquals(30, stats[13]);
		assertEquals(2, bag[1]);
		p.press(DOWN, DOWN, SELECT);
		assertEquals(30, stats[13]);
		assertEquals(0, bag[2]);
		java.util.Arrays.fill(bag, (byte) 3);
		stats[13] = 1000;
		// With every slot filled, a purchase goes to shopState 3 and spends none of the 1000.
		p.press(SELECT);
		assertEquals(3, p.i("shopState"));
		assertEquals(1000, stats[13]);
		p.press(SELECT);
		assertEquals(1, p.i("shopState"));
		// This sequence sells slot 0's item 3 for 15 gold and empties the slot.
		p.press(SOFT2, DOWN, SELECT, SELECT);
		assertEquals(1015, stats[13]);
		assertEquals(0, bag[0]);
		p.press(SOFT2, SOFT2);
		assertEquals(7, p.i("scene"));
	}

	@Test
	public void touchingAMonsterStartsABattleWonForGoldAndALevel()
			throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.go(2, 5, 5);
		int m = p.find(2, -1);
		p.keepOnly(m);
		Sprite[] s = p.sprites();
		s[m].setPosition(s[0].x + 2, s[0].y);
		s[m].info[1] = -s[m].info[1];
		p.stats()[7] = 5;
		p.hold('9', 2);
		assertEquals(4, p.i("scene"));
		assertEquals(0, p.i("monsterIndex"));
		p.win();
		assertEquals(7, p.i("scene"));
		assertEquals(-1, s[m].frame);
		int[] stats = p.stats();
		// Experience 5 plus this monster's 10 passes the 14 needed: level 2 with 1 carried and 30
		// needed next, and gold becomes 50 + 10 = 60.
		assertEquals(2, stats[0]);
		assertEquals(1, stats[7]);
		assertEquals(30, stats[8]);
		assertEquals(60, stats[13]);
	}

	@Test
	public void damageIsAttackLessDefenceWithMinimumsAndMagicCostsMp()
			throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.fight(5);
		int[] stats = p.stats();
		p.set("monsterHp", 100);
		stats[6] = 0;
		// Attack 20 against defence 45 deals the minimum 2; attack 6 against 0 + armour 2 deals 4.
		p.press(SELECT);
		// battleState 1 is the state that takes the next command, so waiting for it lets both
		// turns finish.
		p.until("battleState", 1);
		assertEquals(98, p.i("monsterHp"));
		assertEquals(18, stats[1]);
		p.set("monsterIndex", 0);
		stats[6] = 11;
		p.press(RIGHT, SELECT);
		p.until("battleState", 1);
		// A spell hits twice for 8, and the monster's 2 against 13 still costs 1.
		assertEquals(82, p.i("monsterHp"));
		assertEquals(10, stats[3]);
		assertEquals(17, stats[1]);
		// With 4 MP, under the 5 the spell cost, magic does nothing: the turn stays open and the
		// monster keeps 82.
		stats[3] = 4;
		p.press(RIGHT, SELECT);
		assertEquals(1, p.i("battleState"));
		assertEquals(82, p.i("monsterHp"));
	}

	@Test
	public void fleeingNeedsTheRollAndNeverLeavesABoss() throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.fight(0);
		final int[] roll = { 2 };
		// Only nextInt() with no argument is replaced, so roll steers just those calls.
		p.set("random", new Random() {
			public int nextInt() {
				return roll[0];
			}
		});
		// Row 0 on a roll of 2, and row 3 even on a roll of 0, both fail to flee; row 0 on a roll
		// of 0 then gets away.
		for (int row = 0; row < 6; row += 3) {
			p.set("monsterIndex", row);
			p.press(RIGHT, RIGHT, RIGHT, SELECT);
			assertEquals(8, p.i("battleState"));
			p.press(SELECT);
			p.until("battleState", 1);
			roll[0] = 0;
		}
		p.set("monsterIndex", 0);
		p.press(RIGHT, RIGHT, RIGHT, SELECT);
		assertEquals(7, p.i("scene"));
	}

	@Test
	public void lostBattleEndsAtTheTitle() throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.fight(2);
		p.stats()[1] = 1;
		p.set("monsterHp", 100);
		p.press(SELECT);
		p.until("battleState", 7);
		p.press(SELECT);
		assertEquals(2, p.i("scene"));
		assertEquals(1, p.i("screenState"));
		assertEquals(0, p.stats()[13]);
	}

	@Test
	public void itemsInBattleHealToTheMaximumAndCostTheTurn() throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.fight(0);
		p.set("monsterHp", 100);
		int[] stats = p.stats();
		stats[1] = 10;
		p.press(RIGHT, RIGHT, SELECT);
		assertEquals(5, p.i("battleState"));
		p.press(DOWN, SELECT);
		assertEquals(5, p.i("battleState"));
		p.press(UP, SELECT);
		p.until("battleState", 1);
		// The potion caps HP at the maximum 22, then the monster's attack of 2 against defence 13
		// takes the minimum 1.
		assertEquals(21, stats[1]);
		assertEquals(0, p.inventory()[0]);
		// With the bag empty, SOFT2 leaves the item list with the cursor still on its entry, 2.
		p.press(RIGHT, RIGHT, SELECT, SOFT2);
		assertEquals(1, p.i("battleState"));
		assertEquals(2, p.i("cursor"));
	}

	@Test
	public void bossTalksLeadTheStoryToTheVictoryScreen() throws Exception {
		Phone p = new Phone();
		p.newGame();
		p.go(2, 5, 5);
		p.talk(p.find(1, 8));
		assertEquals(2, p.i("eventStage"));
		assertEquals(-101, monster(p));
		p.win();
		p.go(3, 2, 2);
		p.talk(p.find(1, 5));
		assertEquals(3, p.i("eventStage"));
		p.go(2, 5, 5);
		// Past stage 3 the person with image 8 no longer spawns on level 2.
		assertEquals(-1, p.find(1, 8));
		p.talk(p.find(1, 9));
		assertEquals(4, p.i("eventStage"));
		assertEquals(-102, monster(p));
		p.win();
		p.go(11, 1, 1);
		p.talk(p.find(1, 10));
		assertEquals(-103, monster(p));
		p.win();
		assertEquals(6, p.i("scene"));
		p.press('0');
		assertEquals(2, p.i("scene"));
		assertEquals(0, p.i("eventStage"));
	}

	/**
	 * Boss rows hold -101, -102 and -103 in this first column.
	 */
	private static int monster(Phone p) throws Exception {
		assertEquals(4, p.i("scene"));
		short[][] monsters = (short[][]) p.get("monsterStats");
		return monsters[p.i("monsterIndex")][0];
	}
}
