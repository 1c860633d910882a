/*
 * Holds one tile map: loadMap reads a map resource into the cells grid and spawns its decorations
 * into the sprite list, then initBuffer and refreshCells paint the visible cells into an
 * off-screen buffer one tile larger than the view. Each frame, render clamps the camera, paints
 * only the cell strips that came into view since its last call, and copies the buffer to the
 * screen in up to four pieces. Cells sit at positions taken modulo the buffer size, so the buffer
 * wraps like a ring. scroll eases the camera after the player, paintMap draws tiles straight to a
 * Graphics, and save and load carry the map id, camera and player position through FileStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game5u.util.FileStore;

//地图地形显示及滚动
// 使用后备缓冲区
public final class GameMap {
	/**
	 * Ring buffer of tiles: once initBuffer makes it 256 by 336, a cell at column c and row r
	 * lives at ((c mod 16) * 16, (r mod 21) * 16).
	 */
	Image backBuffer;
	Graphics backGraphics;

	int tileSize, camX, camY;
	int worldWidth, worldHeight;

	/**
	 * Inclusive cell range last painted into the back buffer; render compares the new range
	 * against it to find the strips to paint, and refreshCells resets it.
	 */
	int lastCellLeft, lastCellTop;
	int lastCellRight, lastCellBottom;
	int rowCount, colCount;
	int viewWidth, viewHeight;
	/**
	 * Indexed [row][col]; drawCellRange reads the tile as the low byte minus one and the transform
	 * from bits 24 to 27, and a low byte of 0 means an empty black cell.
	 */
	int[][] cells;

	public EffectRing puzzle;

	/**
	 * Distance in pixels that scroll keeps between the player and the view edge behind the player.
	 */
	int scrollMargin = 60;
	Image tileset;

	int mapId;
	String mapName = "NoName";

	/**
	 * The record is mapId, camX, camY, player tile x, player tile y, facing; load reads the same
	 * six ints back in this order, so both must change together.
	 */
	public final void save() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(mapId);
		dos.writeInt(camX);
		dos.writeInt(camY);
		dos.writeInt(GameCanvas.player.tileX());
		dos.writeInt(GameCanvas.player.tileY());
		dos.writeInt(GameCanvas.player.facing);
		FileStore.transfer(false, baos.toByteArray(), "map");
	}

	/**
	 * Fills startParams with the six saved ints and does not change this map; a missing record
	 * throws so the caller sees the failure.
	 */
	public static void load() throws Exception {

		byte[] data = FileStore.transfer(true, null, "map");
		if (data == null)
			throw new Exception();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		int mapId = dis.readInt();
		int camX = dis.readInt();
		int camY = dis.readInt();

		int px = dis.readInt();
		int py = dis.readInt();
		int pf = dis.readInt();
		int[] params = { mapId, camX, camY, px, py, pf };

		GameCanvas.currentCanvas.startParams = params;
	}

	/**
	 * Fixes the view at 240 by 320; since 320 is a multiple of 16, viewHeight stays 320 and the
	 * buffer made on the first call is 256 by 336. The buffer is cleared to black before
	 * refreshCells repaints it, so no tile from the previous map remains.
	 */
	private void initBuffer() {
		camX = 0;

		camY = 0;

		worldWidth = colCount << 4;

		worldHeight = rowCount << 4;

		tileSize = 16;

		viewWidth = 240;
		if (320 % tileSize == 0) {
			viewHeight = 320;
		} else {
			viewHeight = 320 / tileSize * tileSize + tileSize;
		}

		// 如果是第一次调用
		if (backBuffer == null) {
			// 创建比屏幕更大的后备缓冲区
			backBuffer = Image.createImage(viewWidth + tileSize, viewHeight + tileSize);
			backGraphics = backBuffer.getGraphics();
		}
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

		refreshCells();
	}

	protected final void loadMap(int i) {
		this.puzzle = null;
		mapId = i;
		// Ids above 50 reuse the resource of id minus 50 (id 53 reads 3.map), while mapId keeps 53
		// for the kind-63 check and for save.
		if (i > 50)
			i -= 50;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer().append("/map/").append(i).append(".map").toString()));
			// A negative first short marks a header with the map name and tileset; without it the
			// tileset from the previous map stays in use.
			short value = dis.readShort();
			if (value < 0) {
				this.mapName = FileStore.readString(dis);
				String tilesetName = FileStore.readString(dis);
				tileset = FileStore.loadImage(new StringBuffer().append("/map/").append(tilesetName).toString());
			}

			this.colCount = dis.readShort();

			this.rowCount = dis.readShort();

			this.tileSize = dis.readByte();

			this.tileSize = dis.readByte();
			this.cells = new int[this.rowCount][this.colCount];

			for (int row = 0; row < this.rowCount; ++row)
				for (int col = 0; col < this.colCount; ++col)
					this.cells[row][col] = dis.readInt();

			// The same short now holds the number of decoration records, each a kind byte, a layer
			// byte and two short pixel coordinates.
			value = dis.readShort();

			int objIndex;

			for (objIndex = 0; objIndex < value; ++objIndex) {
				byte kind = dis.readByte();
				byte layer = dis.readByte();
				short x = dis.readShort();
				short y = dis.readShort();

				switch (kind) {

				case 63:
					// Kind 63 is left out of map 4 until player stat 18 reaches 9; on any other
					// map it spawns like every other kind.
					if (GameCanvas.player.stats[18] >= 9 || this.mapId != 4) {
						MapDecoration.spawn(kind, x, y, layer);
					}
					break;
				default:
					MapDecoration.spawn(kind, x, y, layer);
				}
			}

			dis.close();
		} catch (Exception ex) {
			// A read error is only printed; the cells and decorations read so far stay, and the
			// buffer is still built below.
			ex.printStackTrace();
		}
		// The check uses the reduced index, so ids 38 and 88 both get the EffectRing, and only
		// while player stat 18 is below 41.
		if (i == 38) {
			if (GameCanvas.player.stats[18] < 41) {
				this.puzzle = new EffectRing();
			}
		}
		this.initBuffer();
	}

	/**
	 * Draws straight to g without the back buffer, clamping the camera to a 240 by 320 view and
	 * covering 16 columns and viewHeight/16 + 1 rows.
	 */
	protected final void paintMap(Graphics g) {
		if (this.camX < 0) {
			this.camX = 0;
		}

		if (this.camY < 0) {
			this.camY = 0;
		}

		if (this.camX > this.worldWidth - 240) {
			this.camX = this.worldWidth - 240;
		}

		if (this.camY > this.worldHeight - 320) {
			this.camY = this.worldHeight - 320;
		}

		int firstCol = this.camX >> 4;
		int firstRow = this.camY >> 4;
		int endCol = firstCol + 15 + 1;
		int endRow = firstRow + (this.viewHeight >> 4) + 1;

		int row = firstRow;

		while (row < endRow && row < this.rowCount) {
			for (int col = firstCol; col < endCol && col < this.colCount; ++col) {
				int cell = this.cells[row][col];

				if (cell != 0) {
					int screenY;

					int screenX = (col << 4) - this.camX;

					screenY = (row << 4) - this.camY;

					// This path reads a different layout: tile plus one in bits 8 to 15 and the
					// transform in the top four bits; cell 0x0300 gives tile 2, read from x 32 of
					// the tileset.
					int tileIndex = ((cell & 65280) >> 8) - 1;
					// The shift is signed, so a set top bit gives -8 to -1, and adding 8 yields
					// the nibble modulo 8: 0x90000000 gives -7, then 1.
					int rawTransform = (cell & 0xf0000000) >> 28;

					int transform;
					if (rawTransform < 0) {
						transform = rawTransform + 8;
					} else {
						transform = rawTransform;
					}

					if (tileIndex > -1)
						FileStore.drawTile(g, tileset, screenX, screenY, tileIndex << 4, 0, 16, 16, transform);
				}
			}

			++row;
		}
	}

	/**
	 * The camera is clamped before the cell range is computed, because drawCellRange only bounds
	 * the upper end of its indices.
	 */
	public final synchronized void render(Graphics g) {
		// 修正边界检查
		if (camX < 0)
			camX = 0;
		if (camY < 0)
			camY = 0;
		if (camX > worldWidth - viewWidth)
			camX = worldWidth - viewWidth;
		if (camY > worldHeight - viewHeight)
			camY = worldHeight - viewHeight;

		// Inclusive cell range now in view; with camX 0 it is columns 0 to 15, which fill the
		// 16-column buffer exactly.
		int col = camX >> 4;
		int row = camY >> 4;
		int colEnd = (camX + viewWidth) >> 4;
		int rowEnd = (camY + viewHeight) >> 4;

		// 水平方向需要更新
		if (col != lastCellLeft || colEnd != lastCellRight) {
			// Only the newly exposed strip is painted; cells already in the buffer keep their
			// pixels, because each cell always lands at the same buffer position.
			if (colEnd > lastCellRight) {
				// 向右移动，更新右边
				drawCellRange(lastCellRight + 1, row, colEnd, rowEnd);
			} else if (col < lastCellLeft) {
				// 向左移动，更新左边
				drawCellRange(col, row, lastCellLeft - 1, rowEnd);
			}
			lastCellLeft = col;
			lastCellRight = colEnd;
		}

		// 垂直方向需要更新
		if (row != lastCellTop || rowEnd != lastCellBottom) {
			if (rowEnd > lastCellBottom) {
				// 向下移动，更新底部
				drawCellRange(col, lastCellBottom + 1, colEnd, rowEnd);
			} else if (row < lastCellTop) {
				// 向上移动，更新顶部
				drawCellRange(col, row, colEnd, lastCellTop - 1);
			}
			lastCellTop = row;
			lastCellBottom = rowEnd;
		}

		// Map pixel positions reduced to buffer coordinates; where the end is below the start on
		// an axis, the view crosses the buffer edge on that axis.
		final int cameraX = camX % backBuffer.getWidth();
		final int cameraY = camY % backBuffer.getHeight();
		final int endX = (camX + viewWidth) % backBuffer.getWidth();
		final int endY = (camY + viewHeight) % backBuffer.getHeight();

		// 取模后区域是否未跨越缓冲区边界
		boolean singleX = cameraX <= endX;
		boolean singleY = cameraY <= endY;

		if (singleX && singleY) {
			drawRegion(g, cameraX, cameraY, viewWidth, viewHeight, 0, 0);

		} else if (singleY) {

			// Horizontal wrap, e.g. camX 100: buffer x 100 to 255 goes to screen x 0 to 155 (width
			// 156), then buffer x 0 to 83 fills screen x 156 to 239, since endX is 340 mod 256 =
			// 84.
			final int width = backBuffer.getWidth() - cameraX;

			drawRegion(g, cameraX, cameraY, width, viewHeight, 0, 0);

			drawRegion(g, 0, cameraY, endX, viewHeight, width, 0);

		} else if (singleX) {

			final int height = backBuffer.getHeight() - cameraY;

			drawRegion(g, cameraX, cameraY, viewWidth, height, 0, 0);

			drawRegion(g, cameraX, 0, viewWidth, endY, 0, height);

		} else {
			// Both axes wrap, so the four buffer corners are copied to the four matching screen
			// quadrants.
			final int width = backBuffer.getWidth() - cameraX;
			final int height = backBuffer.getHeight() - cameraY;

			drawRegion(g, cameraX, cameraY, width, height, 0, 0);
			drawRegion(g, 0, cameraY, endX, height, width, 0);
			drawRegion(g, cameraX, 0, width, endY, 0, height);
			drawRegion(g, 0, 0, endX, endY, width, height);
		}

	}

	/**
	 * Clips to the destination rectangle and offsets the whole buffer so that (srcX, srcY) lands
	 * on (screenX, screenY); the clip is left set on g afterwards.
	 */
	private void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int screenX, int screenY) {
		g.setClip(screenX, screenY, width, height);
		g.drawImage(backBuffer, screenX - srcX, screenY - srcY, 0);
	}

	/**
	 * Moves the camera a quarter of the remaining way toward its target on the axis the player
	 * faces (0 up, 1 down, 2 left, 3 right), and only ever in that direction.
	 */
	protected final void scroll() {
		switch (GameCanvas.player.facing) {
		case 0:
			if (this.camY > GameCanvas.player.y - (320 - this.scrollMargin)) {
				// Precedence makes this camY -= (camY - target) >> 2 with target player.y - 260:
				// camY 300 and player.y 500 give target 240 and a 15 pixel step to 285.
				this.camY -= this.camY - (GameCanvas.player.y - (320 - this.scrollMargin)) >> 2;
				return;
			}
			break;
		case 1:
			if (this.camY < GameCanvas.player.y - this.scrollMargin) {
				this.camY += GameCanvas.player.y - this.scrollMargin - this.camY >> 2;
				return;
			}
			break;
		case 2:
			if (this.camX > GameCanvas.player.x - (240 - this.scrollMargin)) {
				this.camX -= this.camX - (GameCanvas.player.x - (240 - this.scrollMargin)) >> 2;
				return;
			}
			break;
		case 3:
			if (this.camX < GameCanvas.player.x - this.scrollMargin) {
				this.camX += GameCanvas.player.x - this.scrollMargin - this.camX >> 2;
				return;
			}
		}

	}

	/**
	 * Repaints every visible cell and resets the last-painted range, so render's strip logic
	 * starts from the current camera.
	 */
	private void refreshCells() {
		// 修正边界检查
		if (camX < 0)
			camX = 0;
		if (camY < 0)
			camY = 0;
		if (camX > worldWidth - viewWidth)
			camX = worldWidth - viewWidth;
		if (camY > worldHeight - viewHeight)
			camY = worldHeight - viewHeight;

		// 记录当前区域
		lastCellLeft = camX >> 4;
		lastCellTop = camY >> 4;
		lastCellRight = (camX + viewWidth) >> 4;
		lastCellBottom = (camY + viewHeight) >> 4;

		// 绘制所有区域
		drawCellRange(lastCellLeft, lastCellTop, lastCellRight, lastCellBottom);
	}

	/**
	 * 绘制指定区域的单元格
	 * 
	 * @param startCellX 起始列索引
	 * @param startCellY 起始行索引
	 * @param endCellX   结束列索引
	 * @param endCellY   结束行索引
	 */
	private void drawCellRange(int startCellX, int startCellY, int endCellX, int endCellY) {
		// 缓冲区可容纳的列数和行数
		final int bufferWidthCells = backBuffer.getWidth() >> 4;
		final int bufferHeightCells = backBuffer.getHeight() >> 4;

		int unusedLeft = 0;
		int unusedTop = 0;
		int unusedRight = 0;
		int unusedBottom = 0;
		int row = startCellY;

		// Bounds are inclusive and stop at the grid edge; each cell goes to its position modulo
		// the buffer size, so column 17 draws at buffer x 16.
		while (row <= endCellY && row < this.rowCount) {
			for (int col = startCellX; col <= endCellX && col < colCount; ++col) {
				int cellValue = cells[row][col];

				// 获取标志位
				int transform = (cellValue & 251658240) >> 24;

				// The mask above keeps bits 24 to 27; the low byte holds the tile plus one, so 0
				// gives -1 and the cell is filled black, covering whatever an earlier wrap left
				// there.
				int tileIndex = (cellValue & 255) - 1;
				if (tileIndex > -1) {
					int screenX = col % bufferWidthCells << 4;
					int screenY = row % bufferHeightCells << 4;
					FileStore.drawTile(backGraphics, tileset, screenX, screenY, tileIndex << 4, 0, tileSize, tileSize,
							transform);
				} else {
					int screenX = col % bufferWidthCells << 4;
					int screenY = row % bufferHeightCells << 4;
					backGraphics.setColor(0);
					backGraphics.fillRect(screenX, screenY, tileSize, tileSize);
				}
			}

			++row;
		}

	}

}
