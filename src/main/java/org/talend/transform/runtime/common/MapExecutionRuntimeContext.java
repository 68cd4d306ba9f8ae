package org.talend.transform.runtime.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the functions called from a running map see of that run: its status, execution properties,
 * variables, saved values, validation state and converters.
 */
public interface MapExecutionRuntimeContext extends CommonExecutionStatus {

	Map<String, Object> getExecutionProperties();

	void setExecutionProperties(Map<String, Object> executionProperties);

	Map<String, String> getVariableMap();

	void setVariableMap(Map<String, String> map);

	/**
	 * Validation elements already reported, so each is reported once.
	 */
	Map<ValidationElem, ValidationElem> getValidationElemMap();

	/**
	 * The validation element described in the list from the given index.
	 */
	ValidationElem getValidationElem(List<?> list, int startIndex);

	/**
	 * The validation element of a map element at the position given in the list.
	 */
	ValidationElem getValidationElem(List<?> list, String mapElemPath);

	/**
	 * Adds the map element as a node of the status item and returns the item.
	 */
	StatusItem addMapNode(StatusItem statusItem, String mapElem);

	DateConverter getDateConverter();

	BinaryConverter getBinaryConverter();

	boolean isCaching();

	Object getCachedItem(String key);

	void addCachedItem(String key, Object value);

	/**
	 * Saved values are keyed by element and context; the single and iterated forms each have their
	 * own getter.
	 */
	void saveOutputValue(String elem, Object value, Object context);

	Object getSavedOutputValue(String elem, Object context);

	void saveOutputIterValues(String elem, List<Object> values, List<Object> contexts);

	List<Object> getSavedOutputIterValues(String elem, Object context);

	void resetIterSaved(Object context);

	List<Object> sequenceToList(Object sequenceOfValues);

	String valueToString(Object obj);

	/**
	 * The values of the value set at the given index, or null when the map has no value sets.
	 */
	Set<String> getValueSet(int valueMapInd);

	/**
	 * The value sets that getValueSet indexes by position.
	 */
	List<?> getValueSets();
}
