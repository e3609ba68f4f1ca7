/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a DirectGraphics
 * that draws through the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor,
					int manipulation) {
				if (manipulation == FLIP_HORIZONTAL) {
					g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
							Sprite.TRANS_MIRROR, x, y, anchor);
				} else {
					// Other manipulations, such as rotations, are drawn unchanged, unlike Nokia's,
					// which applies them.
					g.drawImage(img, x, y, anchor);
				}
			}

			public void drawPixels(short[] pixels, boolean transparency,
					int offset, int scanlength, int x, int y, int width,
					int height, int manipulation, int format) {
				// Only 16-bit pixels of 4 bits each of alpha, red, green and blue (4444 = 0x115C).
				if (format != 4444) {
					throw new IllegalArgumentException("format " + format);
				}
				// manipulation is ignored here, while Nokia's drawPixels applies it.
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						// Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
						int c = 0;
						for (int shift = 12; shift >= 0; shift -= 4) {
							c = (c << 8) | ((p >> shift) & 0xF) * 17;
						}
						argb[row * width + col] = transparency ? c : c | 0xFF000000;
					}
				}
				g.drawRGB(argb, 0, width, x, y, width, height, transparency);
			}
		};
	}
}
