/*
 * Holds one status entry: a severity level, an error code and an optional exception fixed at
 * construction, plus settable position data (line, column, byte offset, public and system ids), a
 * validate code, a side and a sequence number. Details are appended as DescriptionItemImpl objects
 * in an ordered list, either as free descriptions keyed by a numeric reason or as container and
 * element node references built from integer model type codes. Nested status items can be attached
 * under it. Text forms come from its own toString or from ExecutionStatusReport.
 */
package org.talend.transform.runtime.base.status;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.runtime.common.DescriptionItem;
import org.talend.transform.runtime.common.ExecutionStatusReport;
import org.talend.transform.runtime.common.ModelType;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

public class StatusItemImpl implements StatusItem {

	public StatusItemImpl(SeverityLevel severity, int errorCode, Throwable exception) {
		_severityLevel = severity;
		_errorCode = errorCode;
		_exception = exception;
	}
	
	public StatusItemImpl(SeverityLevel severity, int errorCode) {
		this(severity, errorCode, null);
	}

	public int getSeverity() {
		// Numeric form of the level; this throws NullPointerException if the item was built with a
		// null severity.
		return _severityLevel.getNumValue();
	}

	public SeverityLevel getSeverityLevel() {
		return _severityLevel;
	}

	public int getSequenceNumber() {
		return _sequenceNumber;
	}

	@Override
	public void setSequenceNumber(int sequenceNumber) {
		_sequenceNumber = sequenceNumber;
	}

	public int getCode() {
		return _errorCode;
	}

	public String getCodeName() {
		return ExecutionStatusReport.codeToString(_errorCode);
	}

	public Throwable getException() {
		return _exception;
	}

	public int getValidateCode() {
		return _validateCode;
	}

	public void setValidateCode(int number) {
		_validateCode = number;
	}

	public int getSide() {
		return _side;
	}

	public void setSide(int side) {
		_side = side;
	}

	public String getGeneratedCodeText() {
		// Reads the first description whose reason is 203, which is the reason
		// setGeneratedCodeText writes under; the cast assumes that description is a String.
		return (String)getDescription(203);
	}

	public void setGeneratedCodeText(String codeText) {
		// Null text adds nothing, while each non-null call appends another item and the getter
		// keeps returning the earliest one.
		if (codeText == null) {
			return;
		}
		addDescription(203, (String)null, codeText);
	}

	public List<DescriptionItem> getDescriptionItems() {
		return _descriptions;
	}

	public DescriptionItem addDescription(String name, Object description) {
		// Name-only descriptions are filed under reason 201 with priority 0.
		final int reason = 201;
		DescriptionItem di = new DescriptionItemImpl(name, description, reason, 0);
		_descriptions.add(di);
		return di;
	}

	public DescriptionItem addDescription(int reason, Object description) {
		DescriptionItem di = new DescriptionItemImpl(null, description, reason, 0);
		_descriptions.add(di);
		return di;
	}
	
	public DescriptionItem addDescription(int reason, String name, Object description) {
		DescriptionItem di = new DescriptionItemImpl(name, description, reason, 0);
		_descriptions.add(di);
		return di;
	}
	
	public DescriptionItem addDescription(int reason, String name, Object description, int priority) {
		DescriptionItem di = new DescriptionItemImpl(name, description, reason, priority);
		_descriptions.add(di);
		return di;
	}
	
	public void addNode(int reason, int mainType, String mainPath, int nodeType, String nodePath) {
		addDescriptionItem(reason, mainType, mainPath, nodeType, nodePath);
	}

	@Override
	public void addNode(int reason, int mainType, String mainPath, int nodeType, String nodePath, String nodeId) {
		DescriptionItemImpl di = addDescriptionItem(reason, mainType, mainPath, nodeType, nodePath);
		di.setElementId(nodeId);
	}

	/**
	 * Shared by both addNode forms: integer type codes are turned into ModelType values and name
	 * and description stay null. The item is returned so the caller can set the element id.
	 */
	private DescriptionItemImpl addDescriptionItem(int reason, int mainType, String mainPath, int nodeType, String nodePath) {
		DescriptionItemImpl di = new DescriptionItemImpl(null, null, reason, 0,
			ModelType.toModelType(mainType), mainPath, ModelType.toModelType(nodeType), nodePath);
		_descriptions.add(di);
		return di;
	}

	public Object getDescription(int reason) {
		if (_descriptions == null) {
			return null;
		}
		// Linear scan in insertion order: when several items share a reason the first added wins,
		// and no match gives null.
		for (DescriptionItem desc : _descriptions) {
			if (reason == desc.getReason()) {
				return desc.getDescription();
			}
		}
		return null;
	}

	public List<StatusItem> getContainedItems() {
		// Null until the first addItem call, so callers must handle a null list.
		return _containedItems;
	}

	public void addItem(StatusItem re) {
		if (_containedItems == null) {
			_containedItems = new ArrayList<>();
		}

		_containedItems.add(re);
	}

	public int getColumnNumber() {
		return _columnNumber;
	}

	public void setColumnNumber(int columnNumber) {
		_columnNumber = columnNumber;
	}

	public int getLineNumber() {
		return _lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		_lineNumber = lineNumber;
	}

	public int getByteOffset() {
		return _byteOffset;
	}

	public void setByteOffset(int offset) {
		_byteOffset = offset;
	}

	public String getPublicId() {
		return _publicId;
	}

	public void setPublicId(String publicId) {
		_publicId = publicId;
	}

	public String getSystemId() {
		return _systemId;
	}

	public void setSystemId(String systemId) {
		_systemId = systemId;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("{");
		sb.append("severity:");
		sb.append(_severityLevel);
		sb.append(",");
		sb.append("errorCode:");
		sb.append(_errorCode);
		if (_exception != null) {
			sb.append(",");
			sb.append("exception:");
			sb.append(_exception);
		}
		// Descriptions are printed comma-separated inside brackets only when there is at least
		// one, and the start flag keeps a comma off the first entry.
		if (_descriptions.size() > 0) {
			sb.append(",");
			sb.append("descriptions:");
			sb.append("[");
			boolean start = true;
			for (DescriptionItem item : _descriptions) {
				if (!start) {
					sb.append(",");
				} else {
					start = false;
				}
				sb.append(item.toString());
			}
			sb.append("]");
		}
		sb.append("}");

		return sb.toString();
	}

	public String getAsText() {
		return ExecutionStatusReport.toString(this, 0);
	}

	private final SeverityLevel _severityLevel;
	private final int _errorCode;
	private final Throwable _exception;
	private final List<DescriptionItem> _descriptions = new ArrayList<>();
	private int _sequenceNumber;
	private int _validateCode;
	private int _side = 0;
	private List<StatusItem> _containedItems;
	private String _publicId;
	private String _systemId;
	private int _lineNumber;
	private int _columnNumber;
	/**
	 * Defaults to -1 rather than 0, unlike the line and column numbers.
	 */
	private int _byteOffset = -1;

}
