package game2;

/**
 * One cell of an A* search. position is {x, y} in blockMap coordinates; priority is cost plus
 * heuristic, and parent links back toward the start.
 */
class PathNode {
    public int[] position;
    public int cost;
    public int heuristic;
    public int priority;
    public PathNode parent;

    PathNode(int x, int y) {
        this.position = new int[]{x, y};
    }
}
