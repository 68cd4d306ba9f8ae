package org.talend.transform.io.hl7v2;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the HL7 v2 element tree built from the schema: a message, group, segment, field,
 * component or sub-component, with its limits.
 */
public class Hl7v2ElemNode {

	private final String _identifyingPath;

	private final List<Hl7v2ElemNode> _children = new ArrayList<>();

	private boolean _groupContainer;

	private boolean _canIterNotRoot;

	/**
	 * Occurrence defaults to exactly once until the builder changes it.
	 */
	private int _occurMinTimes = 1;

	private int _occurMaxTimes = 1;

	/**
	 * -1 means no maximum size was given.
	 */
	private int _maxSize = -1;

	/**
	 * Root node
	 */
	public Hl7v2ElemNode(String name, String avroLoc) {
		this(0, name, null, avroLoc);
	}

	/**
	 * Child node; the caller adds it to its parent with addChild.
	 */
	public Hl7v2ElemNode(int seqNo, String name, Hl7v2ElemNode parent, String avroLoc) {
		// The path is fixed at construction from the parent's path, e.g. root ADT gives /ADT and
		// its child PID gives /ADT/PID.
		_identifyingPath = (parent == null ? "" : parent._identifyingPath) + "/" + name; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void addChild(Hl7v2ElemNode child) {
		_children.add(child);
	}

	public void setGroupContainer(boolean groupContainer) {
		_groupContainer = groupContainer;
	}

	public void setCanIterNotRoot(boolean canIterNotRoot) {
		_canIterNotRoot = canIterNotRoot;
	}

	public void setOccurMinTimes(int occurMinTimes) {
		_occurMinTimes = occurMinTimes;
	}

	public void setOccurMaxTimes(int occurMaxTimes) {
		_occurMaxTimes = occurMaxTimes;
	}

	public void setMaxSize(int maxSize) {
		_maxSize = maxSize;
	}

	/**
	 * @return the path of names from the root, e.g. /ADT_A01/PID/PID_5
	 */
	public String getIdentifyingPath() {
		return _identifyingPath;
	}
}
