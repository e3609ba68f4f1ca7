/*
 * Covers start-up, the title menu, the about and help pages, exit, and drawWrappedText's breaking;
 * only the first test keeps the canvas thread and waits in real time.
 */
package angel;

import static angel.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
	@Test
	public void startShowsSplashThenTitlePictureThenMenu() throws Exception {
		long start = System.currentTimeMillis();
		Phone p = new Phone(true);
		while (p.i("splashState") != 1) {
			Thread.sleep(5);
		}
		p.game.paint(p.screen);
		assertEquals(1, p.i("scene"));
		assertEquals(0xF0A030, p.pixel(88, 110));
		while (p.i("scene") == 1) {
			Thread.sleep(5);
		}
		// Timed from before launch, the splash scene lasts at least a second.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		while (p.i("screenState") != 6) {
			Thread.sleep(5);
		}
		while (p.i("screenState") == 6) {
			Thread.sleep(5);
		}
		// The loop stops first so only this thread updates and paints before the pixel check.
		p.stopLoop();
		p.tick();
		assertEquals(0x203060, p.pixel(5, 5));
		assertEquals(0, p.i("cursor"));
	}

	@Test
	public void menuStepsThroughItsEntriesAndContinueNeedsASave() throws Exception {
		Phone p = new Phone();
		p.toTitle();
		for (int entry = 1; entry <= 4; entry++) {
			p.press(RIGHT);
			assertEquals(entry, p.i("cursor"));
		}
		// With no save made here, '5' on entry 1 changes nothing; SOFT1 on entry 0 then starts the
		// story.
		p.press(LEFT, LEFT, LEFT, '5');
		assertEquals(1, p.i("screenState"));
		assertEquals(2, p.i("scene"));
		p.press(LEFT, SOFT1);
		assertEquals(11, p.i("screenState"));
	}

	@Test
	public void cursorStopsAtTheEndsOfTheMenu() throws Exception {
		Phone p = new Phone();
		p.toTitle();
		p.press(LEFT);
		assertEquals(0, p.i("cursor"));
		p.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(4, p.i("cursor"));
	}

	@Test
	public void aboutAndHelpScrollWhileTextIsBelowAndReturnToTheirEntry()
			throws Exception {
		Phone p = new Phone();
		// A box of three lines makes the text scroll whatever the font's width.
		p.game.textBox[3] = 3 * (GameCanvas.bodyFont.getHeight() + 2);
		p.toTitle();
		p.press(RIGHT, RIGHT, RIGHT, SELECT);
		assertEquals(4, p.i("screenState"));
		// Here cursor counts lines scrolled, from 0 up to where no text is left below.
		p.press(UP);
		assertEquals(0, p.i("cursor"));
		int line = 0;
		while (p.get("canScrollDown") == Boolean.TRUE) {
			p.press(DOWN);
			assertEquals(++line, p.i("cursor"));
		}
		assertTrue(line > 0);
		p.press(DOWN);
		assertEquals(line, p.i("cursor"));
		p.press(UP);
		assertEquals(line - 1, p.i("cursor"));
		// Leaving returns to the menu with the cursor back on the page's entry, 3 here and 2 for
		// the other page.
		p.press(SOFT2);
		assertEquals(1, p.i("screenState"));
		assertEquals(3, p.i("cursor"));
		p.press(LEFT, SOFT1);
		assertEquals(3, p.i("screenState"));
		p.press(SOFT2);
		assertEquals(2, p.i("cursor"));
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
		Phone p = new Phone();
		p.toTitle();
		p.press(RIGHT, RIGHT, RIGHT, RIGHT);
		// The loop thread runs again so the exit selection is handled there.
		p.game.startThread();
		Thread loop = p.game.gameThread;
		p.game.keyPressed(SELECT);
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertNull(p.game.gameThread);
		// MicroEmulator no longer reports this MIDlet as current once it has destroyed itself.
		assertNotSame(Angel.getInstance(), MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void wrappedTextBreaksAtAmpersandsAndWidthAndPagesFromLineStart()
			throws Exception {
		Phone p = new Phone();
		Font f = GameCanvas.bodyFont;
		int line = f.getHeight() + 2;
		int[] box = { 0, 0, f.stringWidth("aaaa"), 2 * line };
		javax.microedition.lcdui.Graphics g = Image.createImage(50, 50).getGraphics();
		assertFalse(p.game.drawWrappedText(g, box, "a&b", f, 0));
		assertTrue(p.game.drawWrappedText(g, box, "a&b&c", f, 0));
		assertFalse(p.game.drawWrappedText(g, box, "a&b&c", f, 1));
		assertFalse(p.game.drawWrappedText(g, box, "aaaaaaaa", f, 0));
		assertTrue(p.game.drawWrappedText(g, box, "aaaaaaaaa", f, 0));
	}
}
