/*
 * Base for actors that move on a grid of 16-pixel tiles. placeAt centres an actor on a tile,
 * canMove tests the cells just ahead of the collision box, tryStep moves moveStep pixels when that
 * test passes, and collidesWith compares tiles and then boxes. PathFinder reads the start and
 * target cells, writes path and calls onPathComplete, and buildMoveQueue turns the next path entry
 * into direction steps.
 */
package unnamed;

import com.game5u.action.ActionBody;
import com.game5u.util.FileStore;

/** 可以移动的角色. */
public abstract class WalkingSprite extends Actor {
	public int mode = 0;
	public int facing = 0; // 朝向：0上 1下 2左 3右
	public int moveStep = 2; // 每次移动的像素
	protected ActionBody body; // 碰撞包围盒
	protected int[] path; // 寻路结果路径
	protected int[] moveQueue; // 待执行的移动方向队列
	protected int moveProgress = 0; // 当前移动进度
	public int startCol, startRow; // 寻路起始格
	public int targetCol, targetRow; // 寻路目的格
	public int pathIndex; // 路径当前节点索引
	/** 每个 tile 分成几步移动. */
	public int stepsPerTile = 4;

	protected final void placeAt(int col, int row, int dir) {
		// Column 3 gives x 56, the centre of the tile spanning 48 to 63.
		this.x = (col << 4) + 8;
		this.y = (row << 4) + 8;
		this.facing = dir;
	}

	/** 检测当前位置是否可向 facing 方向移动（每步 moveStep 像素）. */
	protected final boolean canMove(boolean doCollisionCheck) {
		boolean result = true;
		
		if (this.body != null) {
			// The bounds pack four 16-bit fields, from high to low: x offset, y offset, width and
			// height. The short casts keep the offsets signed.
			long bodyData = this.body.packedBounds();
			short ox = (short) ((bodyData & 0xffff000000000000L) >> 48);
			short oy = (short) ((bodyData & 0x0000ffff00000000L) >> 32);
			short bw = (short) ((bodyData & 0x00000000ffff0000L) >> 16);
			short bh = (short) ((bodyData & 0x000000000000ffffL) >> 0);
			// 根据 facing 检查 3 个角点
			int[][] corners = new int[3][2];
			
			// Three points on the leading edge are tested, moved one step ahead: the two corners
			// and the middle, each shifted right by 4 to a tile index.
			switch (this.facing) {
			case 0: // 上
				corners[0][0] = (this.x + ox) >> 4;
				corners[0][1] = (this.y + oy - this.moveStep) >> 4;
				corners[1][0] = (this.x + (ox + (bw >> 1))) >> 4;
				corners[1][1] = corners[0][1];
				corners[2][0] = (this.x + (ox + bw)) >> 4;
				corners[2][1] = corners[0][1];
				break;
			case 1: // 下
				corners[0][0] = (this.x + ox) >> 4;
				corners[0][1] = (this.y + (oy + bh) + this.moveStep) >> 4;
				corners[1][0] = (this.x + (ox + (bw >> 1))) >> 4;
				corners[1][1] = corners[0][1];
				corners[2][0] = (this.x + (ox + bw)) >> 4;
				corners[2][1] = corners[0][1];
				break;
			case 2: // 左
				corners[0][0] = (this.x + ox - this.moveStep) >> 4;
				corners[0][1] = (this.y + oy) >> 4;
				corners[1][0] = corners[0][0];
				corners[1][1] = (this.y + (oy + (bh >> 1))) >> 4;
				corners[2][0] = corners[0][0];
				corners[2][1] = (this.y + (oy + bh)) >> 4;
				break;
			case 3: // 右
				corners[0][0] = (this.x + (ox + bw) + this.moveStep) >> 4;
				corners[0][1] = (this.y + oy) >> 4;
				corners[1][0] = corners[0][0];
				corners[1][1] = (this.y + (oy + (bh >> 1))) >> 4;
				corners[2][0] = corners[0][0];
				corners[2][1] = (this.y + (oy + bh)) >> 4;
				break;
			}
			
			// Without a collision check, or without a body, movement is always allowed.
			if (doCollisionCheck) {			
				for (int i = 0; i < 3; i++) {
					int cellType;
					
					try {
						cellType = GameCanvas.world.cells[corners[i][1]][corners[i][0]];
					} catch (RuntimeException ex) {
						cellType = -1; // 边界外也不可通行
					}
					
					if (cellType < 0) {
						return false;
					}
				}
				return result;
			} else {
				return result;
			}
		}		
		return result;
	}

	protected final boolean collidesWith(WalkingSprite other) {
		// Sharing a tile counts as a collision even when either actor has no body.
		if (tileX() == other.tileX() && tileY() == other.tileY()) {
			return true;
		}
		// Without a body there is nothing to overlap, as in canMove.
		if (this.body == null) {
			return false;
		}
		long thisData = this.body.packedBounds();
		// The arithmetic shift keeps the x offset's sign; the y offset is cast to short to keep its
		// sign too.
		int myOx = (int) ((thisData & 0xffff000000000000L) >> 48);
		int myOy = (short) ((thisData & 0x0000ffff00000000L) >> 32);
		// Width and height are taken without a short cast, so they read as 0 to 65535.
		int myBw = (int) ((thisData & 0x00000000ffff0000L) >> 16);
		int myBh = (int) ((thisData & 0x000000000000ffffL) >> 0);
		
		myOx += this.x;
		myOy += this.y;
		
		if (other.body != null) {
			long otherData = other.body.packedBounds();
			int otherOx = (int) ((otherData & 0xffff000000000000L) >> 48);
			int otherOy = (short) ((otherData & 0x0000ffff00000000L) >> 32);
			int otherBw = (int) ((otherData & 0x00000000ffff0000L) >> 16);
			int otherBh = (int) ((otherData & 0x000000000000ffffL) >> 0);
			
			otherOx += other.x;
			otherOy += other.y;
			return FileStore.intersects(myOx, myOy, myBw, myBh, otherOx, otherOy, otherBw, otherBh);
		} else {
			return false;
		}
	}

	protected final boolean tryStep(boolean doCollisionCheck) {
		if (canMove(doCollisionCheck)) {
			switch (this.facing) {
			case 0: this.y -= this.moveStep; break;
			case 1: this.y += this.moveStep; break;
			case 2: this.x -= this.moveStep; break;
			case 3: this.x += this.moveStep; break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Called on the PathFinder thread after path is set, not on the thread that called enqueue.
	 */
	public void onPathComplete() {
		// 默认不做任何事
	}

	/** 从路径中取下一个路点，展开为逐步移动的队列. */
	public final void buildMoveQueue() {
		// Entries unpack as row in the high 16 bits and column in the low 16 bits, matching
		// PathFinder's packing.
		int targetY = path[pathIndex] >>> 16;
		int targetX = path[pathIndex] & 0xffff;
		int curX = tileX();
		int curY = tileY();
		// Each axis that differs adds stepsPerTile entries, horizontal first: one tile left and
		// one up with 4 steps per tile gives four entries of 2, then four of 0.
		int total = (Math.abs(curX - targetX) + Math.abs(curY - targetY))
				* this.stepsPerTile;
		
		this.moveQueue = null;
		this.moveQueue = new int[total];
		
		int idx = 0;
		
		if (curX != targetX) {
			for (int s = 0; s < this.stepsPerTile; s++) {
				this.moveQueue[idx++] = curX > targetX ? 2 : 3; //  2=左 3=右
			}
		}
		if (curY != targetY) {
			for (int s = 0; s < this.stepsPerTile; s++) {
				this.moveQueue[idx++] = curY > targetY ? 0 : 1; // 0=上 1=下
			}
		}
		this.moveProgress = 0;
		// The index stops at the last entry, so later calls keep aiming at the final cell.
		if (this.pathIndex < this.path.length - 1) {
			this.pathIndex = this.pathIndex + 1;
		}
	}
}
