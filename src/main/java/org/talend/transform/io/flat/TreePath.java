package org.talend.transform.io.flat;

/**
 * An immutable path of element nodes from an ancestor down to a node; each path shares its parent path.
 */
public class TreePath {

	private final TreePath _parentPath;

	private final FlatElemNode _lastPathComponent;

	/**
	 * A path made of this one node.
	 */
	public TreePath(FlatElemNode singlePath) {
		this(null, singlePath);
	}

	private TreePath(TreePath parentPath, FlatElemNode lastPathComponent) {
		_parentPath = parentPath;
		_lastPathComponent = lastPathComponent;
	}

	public TreePath pathByAddingChild(FlatElemNode child) {
		return new TreePath(this, child);
	}

	public int getPathCount() {
		// The count is made by walking up the parents, so its cost grows with the depth.
		return _parentPath == null ? 1 : _parentPath.getPathCount() + 1;
	}

	/**
	 * The node at the index, 0 being the first (top) one.
	 */
	public FlatElemNode getPathComponent(int index) {
		TreePath path = this;
		// The index must lie between 0 and getPathCount() - 1. In a path of 3 nodes, index 0 takes
		// two steps up.
		for (int i = getPathCount() - 1; i > index; i--) {
			path = path._parentPath;
		}
		return path._lastPathComponent;
	}
}
