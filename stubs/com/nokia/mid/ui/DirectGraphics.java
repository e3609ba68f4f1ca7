/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the mirrored image and
 * the 16-bit pixel drawing that this game calls, done through MIDP 2.0 (see DirectUtils).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only two of Nokia's methods and one constant.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void drawPixels(short[] pixels, boolean transparency, int offset,
			int scanlength, int x, int y, int width, int height,
			int manipulation, int format);
}
