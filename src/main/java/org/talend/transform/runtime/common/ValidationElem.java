package org.talend.transform.runtime.common;

/**
 * One validation context of a running map, built from the validation items the map passes to the
 * runtime functions. Equal elements stand for the same place in the map.
 */
public interface ValidationElem {

	/**
	 * Index in the validation items just past this element's entries.
	 */
	int getNextIndex();

	void addDescription(int reason, String name, Object description);

	void setSeverity(SeverityLevel severity);

	void setCode(int code);

	/**
	 * Reports this element as a status item, contained in the parent when one is given, else added
	 * to the status; returns the new item.
	 */
	StatusItem addSingleReport(StatusItem parent);
}
