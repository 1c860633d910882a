/*
 * Places an object on the tile grid from its ring's offset table, draws it relative to the camera,
 * and tells the ring when the player touches it. update() fetches the body for the current frame
 * (0 or 1, switched by toggleFrame) before running the collision test, which reads that body.
 */
package unnamed;

import com.game5u.util.FileStore;
import javax.microedition.lcdui.Graphics;

public final class MapObject {

    private EffectRing ring;
    protected com.game5u.action.ActionBody body;
    int frame = 1;
    int index;
    int x;
    int y;

    public MapObject(EffectRing ring, int index) {
        this.ring = ring;
        this.index = index;
        // Tile column times 16 plus 8 is the tile's horizontal centre, and row times 16 plus 16 is
        // its bottom edge; offsets (3, 2) give x=56, y=48.
        this.x = ring.effectOffsets[index][0] * 16 + 8;
        this.y = ring.effectOffsets[index][1] * 16 + 16;
    }

    protected final void draw(Graphics gr) {
        int screenX = this.x - GameCanvas.world.camX;
        int screenY = this.y - GameCanvas.world.camY;
        ring.actionData.draw(frame, gr, screenX, screenY);
    }

    public final void toggleFrame() {
        if (frame == 0) {
            frame = 1;
        } else {
            frame = 0;
        }
    }

    public final boolean update() {
        body = ring.actionData.getBody(frame);
        if (this.collidesWith(GameCanvas.player)) {
            // Passes this object's own offset index so the ring knows which entry fired.
            ring.trigger(index);
            return true;
        }
        return false;
    }

    private int tileX() {
        // Pixel to tile column, e.g. 56 >> 4 = 3.
        return x >> 4;
    }

    private int tileY() {
        return y >> 4;
    }

    // Same tile, or overlap of the packed 16-bit bounds (x, y, width, height) of both frames
    private boolean collidesWith(WalkingSprite other) {
        int left, top, width, height;
        long bounds;
        if (this.tileX() == other.tileX() && this.tileY() == other.tileY()) {
            return true;
        }
        bounds = body.packedBounds();
        left = (int) ((bounds & 0xffff000000000000L) >> 48);
        left += this.x; // Add absolute position
        // Top is sign-extended through short, while left stays unsigned in 0..65535.
        top = (short) ((bounds & 0x0000ffff00000000L) >> 32);
        top += this.y; // Add absolute position
        width = (int) ((bounds & 0x00000000ffff0000L) >> 16);
        height = (int) ((bounds & 0x000000000000ffffL) >> 0);
        // Without a body on the other sprite, only the same-tile test can report a hit.
        if (other.body != null) {
            bounds = other.body.packedBounds();
            if (FileStore.intersects(left, top, width, height, (int) ((bounds & 0xffff000000000000L) >> 48) + other.x,
                    (short) ((bounds & 0x0000ffff00000000L) >> 32) + other.y,
                    (int) ((bounds & 0x00000000ffff0000L) >> 16),
                    (int) ((bounds & 0x000000000000ffffL) >> 0))) {
                return true;
            }
        }
        return false;
    }
}
