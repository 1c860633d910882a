/*
 * Grid search node: cost counts steps back through parent, heuristic is the Manhattan distance to
 * PathFinder's target, and total adds them.
 */
package unnamed;

// 寻路：节点
final class PathNode {
	int x, y;
	int cost, heuristic, total;
	PathNode parent, next;

	public PathNode(int x, int y, PathNode parent) {
		this.x = x;
		this.y = y;
		this.parent = parent;
		heuristic = Math.abs(PathFinder.targetY - y)
				+ Math.abs(PathFinder.targetX - x);
		if (parent != null) {
			cost = parent.cost + 1;
		} else {
			cost = 0;
		}
		total = cost + heuristic;
	}

	public PathNode() {
	}

}
