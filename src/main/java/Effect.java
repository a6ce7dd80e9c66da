import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect {

	static final int frameCount = 4;

	Fighter owner;
	int frame = 0;
	int offsetX = 0;
	int offsetY = 0;
	int x = 0;
	int y = 0;
	int width;
	int height;
	private Image image;
	private int delayCount = 0;
	private boolean visible = false;

	/**
	 * image holds the weapon's spin, frameCount frames stacked vertically.
	 */
	Effect(Fighter owner, Image image) {
		this.owner = owner;
		this.image = image;
		width = image.getWidth();
		height = image.getHeight() / frameCount;
	}

	/**
	 * One frame of flight: gravity pulls 2 pixels a frame harder until the weapon rests on the
	 * ground, and the ends of the stage stop it.
	 */
	public final void step() {
		x += offsetX;
		y += offsetY;
		offsetY += 2;
		int right = DuelCanvas.instance.stageImage.getWidth() * 2 - width;
		if(x < 0 || x > right) {
			x = x < 0 ? 0 : right;
			offsetX = 0;
		}
		if(y + height >= Fighter.ground) {
			y = Fighter.ground - height;
			offsetX = 0;
			offsetY = 0;
		}
	}

	public final void update(int delay, int dx, int dy) {
		if((dx != 0 || dy != 0) && ++delayCount >= delay) {
			delayCount = 0;
			frame = (frame + 1) % frameCount;
		}
	}

	public final int getX() {
		return x - DuelCanvas.cameraX;
	}

	public final int getY() {
		return y;
	}

	/**
	 * Shown on every other call, so a dropped weapon blinks.
	 */
	public final void draw(Graphics g) {
		visible = !visible;
		if(visible) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.clipRect(getX(), y, width, height);
			g.drawImage(image, getX(), y - frame * height, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public final int getHitX() {
		return x;
	}

	public final int getHitY() {
		return y;
	}

	public final int getHitWidth() {
		return width;
	}

	public final int getHitHeight() {
		return height;
	}
}
