/*
 * Holds one detail attached to a status item: a name, a free-form description, a numeric reason
 * and a priority, plus an optional container and an optional element, each given as a model type
 * and a path. All of these are fixed at construction, and only the element id is set afterwards.
 * Labels come from the model types and the reason name comes from ExecutionStatusReport. The item
 * can be written as a node reason line or as a brace-delimited debug string.
 */
package org.talend.transform.runtime.base.status;

import org.talend.transform.runtime.common.DescriptionItem;
import org.talend.transform.runtime.common.ExecutionStatusReport;
import org.talend.transform.runtime.common.ModelType;

public class DescriptionItemImpl implements DescriptionItem {
	public DescriptionItemImpl(String name, Object description, int reason, int priority) {
		// Short form for plain descriptions: all four node fields are null, so writeNodeReason
		// writes nothing for such an item.
		this(name, description, reason, priority, null, null, null, null);
	}

	public DescriptionItemImpl(String name, Object description, int reason, int priority, ModelType containerType, String containerPath, ModelType elementType, String elementPath) {
		_name = name;
		_description = description;
		_reason = reason;
		_priority = priority;
		_containerType = containerType;
		_containerPath = containerPath;
		_elementType = elementType;
		_elementPath = elementPath;
	}
	
	public String getName() {
		return _name;
	}

	public Object getDescription() {
		return _description;
	}

	public int getReason() {
		return _reason;
	}

	public String getReasonName() {
		return ExecutionStatusReport.reasonToString(_reason, false);
	}

	public int getPriority() {
		return _priority;
	}

	public ModelType getContainerType() {
		return _containerType;
	}

	public ModelType getElementType() {
		return _elementType;
	}

	public String getContainerPath() {
		return _containerPath;
	}

	public String getElementPath() {
		return _elementPath;
	}

	@Override
	public String getElementId() {
		return _elementId;
	}

	/**
	 * Returns this for chaining; the id is set after construction because no constructor takes it.
	 */
	public DescriptionItemImpl setElementId(String elementId) {
		_elementId = elementId;
		return this;
	}

	public String getContainerLabel() {
		// Null-safe: an item without a container type yields null instead of throwing.
		return _containerType == null ? null : _containerType.getLabel();
	}

	public String getElementLabel() {
		return _elementType == null ? null : _elementType.getLabel();
	}

	/**
	 * Writes "containerLabel: containerPath", then " - " when an element path exists, then
	 * "elementLabel: elementPath"; for example, labels A and B with paths p and q give "A: p - B:
	 * q". Returns true when either part was appended, and false with sb left untouched.
	 */
	public boolean writeNodeReason(StringBuffer sb) {
		boolean written = false;
		if (_containerType != null) {
			sb.append(_containerType.getLabel());
			sb.append(": ");
			sb.append(_containerPath);
			if (_elementPath != null) {
				sb.append(" - ");
			}
			written = true;
		}
		if (_elementType != null) {
			sb.append(_elementType.getLabel());
			sb.append(": ");
			sb.append(_elementPath);
			written = true;
		}
		return written;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("{");
		// Only reason and priority are always printed, and every other field appears only when
		// non-null, so a bare item prints as {reason:5,priority:0}.
		if (getName() != null) {
			sb.append("name:");
			sb.append(getName());
			sb.append(",");
		}
		sb.append("reason:");
		sb.append(getReason());
		if (getDescription() != null) {
			sb.append(",");
			sb.append("description:");
			sb.append(getDescription());
		}
		sb.append(",");
		sb.append("priority:");
		sb.append(getPriority());
		if (getContainerType() != null) {
			sb.append(",");
			sb.append("containerType:");
			sb.append(getContainerType());
		}
		if (getContainerPath() != null) {
			sb.append(",");
			sb.append("containerPath:");
			sb.append(getContainerPath());
		}
		if (getElementType() != null) {
			sb.append(",");
			sb.append("elementType:");
			sb.append(getElementType());
		}
		if (getElementPath() != null) {
			sb.append(",");
			sb.append("elementPath:");
			sb.append(getElementPath());
		}
		sb.append("}");

		return sb.toString();
	}

	private final String _name;
	private final Object _description;
	private final int _reason;
	private final int _priority;
	private final ModelType _containerType;
	private final ModelType _elementType;
	private final String _containerPath;
	private final String _elementPath;
	private String _elementId;
}
