/*
 * Base for map objects; tick runs onTick on every 21st call, and tile coordinates are pixel
 * coordinates divided by 16.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	protected int x, y;
	protected int kind;
	private int frameCounter;

	protected abstract void draw(Graphics g);

	protected abstract void update();

	protected abstract void onTick();

	protected final void tick() {
		if (this.frameCounter++ >= 20) {
			this.onTick();
			this.frameCounter = 0;
		}

	}

	protected final int tileX() {
		return this.x >> 4;
	}

	protected final int tileY() {
		return this.y >> 4;
	}
}
