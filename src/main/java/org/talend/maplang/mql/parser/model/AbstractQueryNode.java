/*
 * Holds the parameterized WITH, WITH and SET clause nodes of a query, each list in the order nodes
 * were added. Callers add through the add methods and read through read-only views. Two nodes are
 * equal only when they have the same runtime class and all three lists match element by element.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class AbstractQueryNode extends AbstractMqlNode {

	/**
	 * Protected so subclasses can reach the list directly; the public getters only hand out
	 * read-only views.
	 */
	protected List<ParameterizedWithNode> paramWithNodes = new ArrayList<>();

	protected List<WithNode> withNodes = new ArrayList<>();

	protected List<SetNode> setNodes = new ArrayList<>();

	public void addParameterizedWithNode(ParameterizedWithNode paramWithNode) {
		this.paramWithNodes.add(paramWithNode);
	}

	public boolean hasParameterizedWithNodes() {
		return !paramWithNodes.isEmpty();
	}

	public List<ParameterizedWithNode> getParameterizedWithNodes() {
		return Collections.unmodifiableList(paramWithNodes);
	}

	public void addWithNode(WithNode withNode) {
		this.withNodes.add(withNode);
	}

	public boolean hasWithNodes() {
		return !withNodes.isEmpty();
	}

	public List<WithNode> getWithNodes() {
		return Collections.unmodifiableList(withNodes);
	}

	public void addSetNode(SetNode setNode) {
		this.setNodes.add(setNode);
	}

	/**
	 * Inserts at the given position and shifts later SET nodes right; an index outside 0 to size
	 * throws IndexOutOfBoundsException.
	 */
	public void addSetNode(int index, SetNode setNode) {
		this.setNodes.add(index, setNode);
	}

	public boolean hasSetNodes() {
		return !setNodes.isEmpty();
	}

	public List<SetNode> getSetNodes() {
		return Collections.unmodifiableList(setNodes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(paramWithNodes, setNodes, withNodes);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractQueryNode other = (AbstractQueryNode) obj;
		return Objects.equals(paramWithNodes, other.paramWithNodes) && Objects.equals(setNodes, other.setNodes)
				&& Objects.equals(withNodes, other.withNodes);
	}

}
