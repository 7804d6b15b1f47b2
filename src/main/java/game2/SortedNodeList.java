package game2;

import java.util.Vector;

/**
 * Node list for findPath, kept in ascending priority so poll() returns the cheapest node. Nodes
 * are matched by position, since neighbours are built as new objects.
 */
class SortedNodeList {
    private Vector nodes = new Vector();

    SortedNodeList() {
    }

    /**
     * Inserts after any node of equal priority, so equal nodes come out in insertion order.
     */
    public void insertSorted(PathNode node) {
        int index = 0;
        while (index < this.nodes.size() && ((PathNode) this.nodes.elementAt(index)).priority <= node.priority) {
            index++;
        }
        this.nodes.insertElementAt(node, index);
    }

    /**
     * Removes and returns the first node. The list must not be empty.
     */
    public PathNode poll() {
        PathNode node = (PathNode) this.nodes.elementAt(0);
        this.nodes.removeElementAt(0);
        return node;
    }

    public int size() {
        return this.nodes.size();
    }

    public boolean contains(PathNode node) {
        return indexOf(node.position) >= 0;
    }

    /**
     * Removes the node at the given position and returns it, or returns null when none is there.
     */
    public PathNode removeAt(int[] position) {
        int index = indexOf(position);
        if (index < 0) {
            return null;
        }
        PathNode node = (PathNode) this.nodes.elementAt(index);
        this.nodes.removeElementAt(index);
        return node;
    }

    private int indexOf(int[] position) {
        for (int index = 0; index < this.nodes.size(); index++) {
            int[] other = ((PathNode) this.nodes.elementAt(index)).position;
            if (other[0] == position[0] && other[1] == position[1]) {
                return index;
            }
        }
        return -1;
    }
}
