/*
 * Static map scenery: spawn caches one image per kind and adds a decoration to the shared sprite
 * list, and draw blits it relative to the map camera, skipping any that lie wholly outside the 240
 * by 320 screen.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game5u.util.FileStore;

//地图景物显示
public final class MapDecoration extends Actor {
	public static Hashtable imageCache = new Hashtable();
	Integer imageKey;
	int layer;

	public int screenX, screenY;

	public int width, height;

	public static void spawn(int kind, int x, int y, int layer) {
		Integer key = new Integer(kind);
		Image image;
		if (!imageCache.containsKey(key)) {
			image = FileStore.loadImage(new StringBuffer().append("/map/cell/").append(kind).toString());
			imageCache.put(key, image);
		} else {
			image = (Image) imageCache.get(key);
		}

		// y is stored as the image's bottom edge, which draw turns back into the top by
		// subtracting height.
		MapDecoration decoration = new MapDecoration(key, x, y + image.getHeight(), layer);
		decoration.width = image.getWidth();

		decoration.height = image.getHeight();
		GameCanvas.sprites.addElement(decoration);
	}

	private MapDecoration(Integer imageKey, int x, int y, int layer) {
		this.x = x;

		this.y = y;

		this.layer = layer;
		this.imageKey = imageKey;
	}

	public final void draw(Graphics g) {

		Image image = (Image) imageCache.get(this.imageKey);
		if (image != null) {

			this.screenX = this.x - GameCanvas.world.camX;

			this.screenY = this.y - GameCanvas.world.camY - this.height;
			if (this.screenX + this.width <= 0 || this.screenY + this.height <= 0 || this.screenX >= 240
					|| this.screenY >= 320) {
				return;
			}

			// layer is passed as drawTile's transform argument.
			FileStore.drawTile(g, image, this.screenX, this.screenY, 0, 0, this.width, this.height, this.layer);

		}
	}

	/**
	 * update and onTick leave the decoration unchanged.
	 */
	public final void update() {
	}

	public final void onTick() {
	}
}
