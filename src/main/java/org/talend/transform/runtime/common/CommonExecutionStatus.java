/*
 * Contract for a status that collects items, reports the highest severity and exports itself as
 * XML, with default helpers that pick out the items above INFO.
 */
package org.talend.transform.runtime.common;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Common execution status
 *
 */

public interface CommonExecutionStatus
{
	int getOverallSeverity();
	boolean isOK();
	SeverityLevel getHighestSeverityLevel();
	StatusItem addItem(SeverityLevel severityLevel, int errorCode,
		Throwable e);
	StatusItem addItem(SeverityLevel severityLevel, int errorCode);
	StatusItem createStatusItem(SeverityLevel severityLevel, int errorCode);
	List<StatusItem> getStatusItems();
	void exportToXml(Writer writer) throws IOException;
	
	// Utility methods
	
	default StatusItem getFirstNonInfo() {
		// Returns null both when the list is null and when no item is above INFO; INFO items
		// themselves are skipped.
		return getStatusItems()==null? null:getStatusItems().stream()
			.filter(i -> i.getSeverityLevel().isGreaterThan(SeverityLevel.INFO))
			.findFirst().orElse(null);
	}
	
	default List<StatusItem> getNonInfoItems() {
		return getStatusItems()==null? null:getStatusItems().stream()
			.filter(i -> i.getSeverityLevel().isGreaterThan(SeverityLevel.INFO))
			.collect(Collectors.toList());
	}
	
	default StatusItem getItem(int index) {
		// The index is passed straight to List.get, so an out-of-range index throws
		// IndexOutOfBoundsException.
		return getStatusItems()==null? null:getStatusItems().get(index);
	}
	
	default int getFirstNonInfoIndex() {
		List<StatusItem> statusItems = getNonInfoItems();
		// Gives -1 when nothing is above INFO; otherwise indexOf finds the first such item, by
		// equals, in the full list.
		return statusItems==null||statusItems.isEmpty()? -1:getStatusItems().indexOf(statusItems.get(0));
	}

}
