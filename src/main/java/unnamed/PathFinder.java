/*
 * Runs A* searches on its own thread. enqueue adds a walking sprite and wakes the thread, which
 * takes requests in arrival order and searches from the sprite's start cell to its target cell
 * over GameCanvas.world, moving in eight directions through cells that are not negative. On
 * success the sprite's path is filled with packed cells from start to goal, and onPathComplete is
 * called on this thread. The open and closed lists are static linked lists with empty head nodes,
 * shared by every instance and cleared around each search.
 */
package unnamed;

import java.util.Vector;

/** A*寻路算法线程. */
public final class PathFinder extends Thread {
	protected static int targetX, targetY;
	
	// 8 方向：左上、上、右上、左、右、左下、下、右下
	private static final int[] dxs = { -1, 0, 1, -1, 1, -1, 0, 1 };
	private static final int[] dys = { -1, -1, -1, 0, 0, 1, 1, 1 };
	private static PathNode openList = new PathNode(); // 开启列表（哨兵头）
	private static PathNode closedList = new PathNode(); // 关闭列表（哨兵头）
	private Vector requests = new Vector(); // 待处理的寻路请求（线程安全队列）

	/** 线程主体：等待请求 -> 执行寻路. */
	public final void run() {
		while (true) {
			try {
				while (true) {
					// The monitor is held only around the wait, so enqueue can add a request during a
					// search.
					synchronized (this) {
						if (requests.size() == 0) {
							this.wait(); // 没有请求时挂起线程
						}
					}
					processNextRequest();
				}
			} catch (Exception ex) {
				// 忽略异常，保持线程存活
			}
		}
	}

	/** 取出一个请求并执行寻路. */
	private void processNextRequest() {
		WalkingSprite walker = (WalkingSprite) requests.elementAt(0);
		
		requests.removeElementAt(0);
		findPath(walker.startCol, walker.startRow, walker.targetCol, walker.targetRow, walker);
	}

	/** 添加寻路请求. */
	public final synchronized void enqueue(WalkingSprite w) {
		requests.addElement(w);
		this.notifyAll();
	}

	/** A*主体：从 (startX,startY) 到 (goalX,goalY) 寻路，结果写入 walker.path. */
	private static void findPath(int startX, int startY, int goalX, int goalY,
			WalkingSprite walker) {
		targetX = goalX;
		targetY = goalY;
		openList.next = null;
		closedList.next = null;
		appendNode(openList, new PathNode(startX, startY, null));
		PathNode best = null;

		// A* 主循环：每次取开启列表中 f 值最小的节点展开
		while (openList.next != null
				&& !(((best = pollLowestCost()).x == targetX) && (best.y == targetY))) {
			appendNode(closedList, best);
			removeNode(openList, best);						
			for (int d = 0; d < 8; d++) {
				int nx = best.x + dxs[d], ny = best.y + dys[d];

				// A cell already in either list is never added again or given a new parent, so
				// each cell keeps the parent from its first discovery.
				if (nx >= 0 && nx < GameCanvas.world.colCount && ny >= 0
						&& ny < GameCanvas.world.rowCount
						&& !contains(nx, ny, openList)
						&& !contains(nx, ny, closedList)
						&& GameCanvas.world.cells[ny][nx] >= 0) {
					appendNode(openList, new PathNode(nx, ny, best));
				}
			}
		}
		// A path is built when the goal was reached, or when the search ended on the start itself,
		// as when no neighbour of the start is passable; otherwise the walker is left unchanged.
		if (openList.next != null || best.x == startX && best.y == startY) {
			int[] path = new int[500];
			int count = 0;

			while (best != null) {
				// Cells pack as row shifted left 16 plus column: row 3, column 5 gives 196613. The
				// buffer holds 500 nodes, and the walk runs from goal to start, so it is copied
				// back in reverse.
				path[count++] = ((best.y << 16) + best.x);
				best = best.parent;
			}
			walker.path = new int[count];
			for (int i = 0; i < count; i++) {
				walker.path[count - i - 1] = path[i];
			}
			walker.onPathComplete();
		}
		openList.next = null;
		closedList.next = null;
	}

	private static void appendNode(PathNode list, PathNode node) {
		while (list.next != null) {
			list = list.next;
		}
		list.next = node;
	}

	private static void removeNode(PathNode list, PathNode node) {
		PathNode prev = list;
		list = list.next;
		while (list != null) {
			if (list == node) {
				// 断链：prev → next
				prev.next = list.next;
				list.next = null; // 避免悬挂
				break;
			}
			prev = list;
			list = list.next;
		}
	}

	private static boolean contains(int x, int y, PathNode list) {
		boolean contains = false;

		list = list.next;
		while (list != null) {
			if (list.x == x && list.y == y) {
				contains = true;
				break;
			}
			list = list.next;
		}
		return contains;
	}

	/** 在开启列表中线性查找 f 值最小的节点. */
	private static PathNode pollLowestCost() {
		// Ties keep the earlier node, since only a strictly lower total replaces best; the open
		// list must not be empty.
		PathNode best, curr;

		curr = best = openList.next;
		
		curr = curr.next;
		while (curr != null) {
			if (curr.total < best.total) {
				best = curr;
			}
			curr = curr.next;
		}
		return best;
	}
}
