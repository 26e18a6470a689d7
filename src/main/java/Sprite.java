/*
 * Holds an animation as actions made of frames, where each frame is a rectangle cut from the
 * images. It draws the current frame by cutting that same rectangle from every non-null slot, body
 * before overlay, at one screen point.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Animated sprite: actions of frames cut from a body image and an overlay image.
public class Sprite {

	/// per action, per frame: x, y, width and height in the images
	protected short[][][] frames;
	/// slot 0 the body, slot 1 the overlay
	protected Image[] images = new Image[2];
	protected int frame;

	public final void loadAnimation(String path) throws Exception {
		// An action count, then per action a frame count and four shorts per frame.
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		// Counts are read with readByte, so each is at most 127, and a negative count throws.
		frames = new short[stream.readByte()][][];
		for (int a = 0; a < frames.length; a++) {
			frames[a] = new short[stream.readByte()][4];
			for (int f = 0; f < frames[a].length; f++) {
				for (int k = 0; k < 4; k++) {
					frames[a][f][k] = stream.readShort();
				}
			}
		}
		stream.close();
	}

	public final void setImage(Image img, int slot) {
		images[slot] = img;
	}

	public final void shareAnimation(Sprite other) {
		// The arrays themselves are shared, so a later setImage on either sprite changes both.
		frames = other.frames;
		images = other.images;
	}

	public final void setFrame(int n) {
		frame = n;
	}

	public final int getFrameCount(int action) {
		return frames[action].length;
	}

	public final void paint(Graphics g, int x, int y) {
		// Only action 0 is drawn, and frame must index into it.
		short[] f = frames[0][frame];
		for (int s = 0; s < images.length; s++) {
			if (images[s] != null) {
				GameCore.drawImageRegion(g, images[s], f[0], f[1], f[2], f[3], x, y);
			}
		}
	}
}
