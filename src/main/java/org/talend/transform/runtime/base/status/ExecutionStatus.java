/*
 * Collects the status items for a run in insertion order and derives the overall severity and OK
 * state from the highest level among them. Text and XML output are delegated to
 * ExecutionStatusReport.
 */
package org.talend.transform.runtime.base.status;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.talend.transform.runtime.common.ExecutionStatusReport;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StructConversionStatus;

public class ExecutionStatus implements MapExecutionStatus, StructConversionStatus {

	public StatusItem addItem(SeverityLevel severityLevel,
			int errorCode) {
		return addItem(severityLevel, errorCode, null);
	}
	
	public StatusItem addItem(SeverityLevel severityLevel,
			int errorCode, Throwable e) {
		// Numbering is one-based and follows list position: the sequence number is set after the
		// add, so the first item gets 1 and the third gets 3.
		StatusItem si = new StatusItemImpl(severityLevel, errorCode, e);
		_statusItems.add(si);
		si.setSequenceNumber(_statusItems.size());
		return si;
	}
	
	public StatusItem createStatusItem(SeverityLevel severityLevel,
			int errorCode) {
		// Unlike addItem, this does not record the item and gives it no sequence number.
		return new StatusItemImpl(severityLevel, errorCode);
	}

	public SeverityLevel getHighestSeverityLevel() {
		// Starts at INFO, so an empty list reports INFO and items below INFO never lower the
		// result.
		SeverityLevel sv = SeverityLevel.INFO;
		for (StatusItem item : _statusItems) {
			if (sv.isLessThan(item.getSeverityLevel())) {
				sv = item.getSeverityLevel();
			}
		}
		return sv;
	}

	public List<StatusItem> getStatusItems() {
		// The internal list itself is returned, so anything added through it gets no sequence
		// number.
		return _statusItems;
	}

	public String toString() {
		return ExecutionStatusReport.toString(this);
	}

	public void exportToXml(Writer writer) throws IOException {
		ExecutionStatusReport.toXml(this, writer);
	}
	
	@Override
	public int getOverallSeverity() {
		return getHighestSeverityLevel().getNumValue();
	}

	@Override
	public boolean isOK() {
		return getHighestSeverityLevel().isOK();
	}

	private final List<StatusItem> _statusItems = new ArrayList<>();
}
