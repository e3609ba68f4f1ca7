/*
 * Plain holder whose public fields the game and the tests change in place; isoX and isoY project
 * the position, offset by the static camera, onto the screen's diagonals.
 */
package angel;

/**
 * One map actor in sprite units, two to a map cell. A frame of -1 marks a free slot. info holds
 * the type (1 person, 2 monster), the image index, the dialogue index, the story advance and the
 * shop flag.
 */
public class Sprite {
	public int x;
	public int y;
	public int width;
	public int height;
	public byte frame = -1;
	public byte[] frames;
	public int[] info = new int[5];
	public int timer;

	public void setup(int x, int y, int width, int height, int frame,
			byte[] frames) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Stored as a byte, so only -128 to 127 keep their value.
		this.frame = (byte) frame;
		this.frames = frames;
	}

	public void setInfo(int type, int image, int dialogue, int advance,
			int shop) {
		info[0] = type;
		info[1] = image;
		info[2] = dialogue;
		info[3] = advance;
		info[4] = shop;
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Isometric position relative to the camera, in units of 8 pixels across. */
	public int isoX() {
		// Camera at 6,2 and sprite at 10,4: 4 - 2 = 2 units across.
		return (x - GameCanvas.camX) - (y - GameCanvas.camY);
	}

	/** Isometric position relative to the camera, in units of 4 pixels down. */
	public int isoY() {
		// The same case gives 4 + 2 = 6 units down.
		return (x - GameCanvas.camX) + (y - GameCanvas.camY);
	}
}
