/*
 * Holds the per-run state a map execution reads and writes: the map location, the shared status,
 * the XQuery executor, validation elements, variables, execution properties, the database and two
 * caches of saved output values. Status calls are passed straight to MapExecutionStatus, and value
 * conversion and value-set calls are passed to the XQuery executor. MapExecutorImpl creates one
 * per run in executionProlog, sets the properties and the database, and installs it with
 * MapExecutionRuntimeContextManager. Caching is switched off.
 */
package org.talend.transform.runtime.lib;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.DataFormatConverterBinary;
import org.talend.transform.runtime.common.DataFormatConverterDate;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.ModelType;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.ValidationElem;
import org.talend.transform.runtime.lib.xquery.XQueryExecutor;

public class MapExecutionRuntimeContextImpl implements MapExecutionRuntimeLibContext {

  private final MapLocation _mapLocation;
  private final MapExecutionStatus _status;
  private final XQueryExecutor _xqueryExecutor;

  /**
   * A LinkedHashMap, so iteration follows insertion order.
   */
  private final Map<ValidationElem, ValidationElem> _validationElemMap;
  /**
   * Null until setVariableMap is called; the constructor does not create it.
   */
  private Map<String, String> _variableMap;
  private Map<String, Object> _executionProperties;

  /**
   * Element name, then context, then the last value saved for that pair; created on the first
   * save, so the getters return null before that.
   */
  private Map<String, Map<Object,Object>> _valueElemMap;
  /**
   * Element name, then context, then the list of values accumulated across iterations; created on
   * the first saveOutputIterValues call.
   */
  private Map<String, Map<Object,List<Object>>> _valueIterElemMap;

  /**
   * Stays null unless setMapExecutionDatabase is called, as executionProlog does.
   */
  private MapExecutionDatabase _dbExec;

  public MapExecutionRuntimeContextImpl(MapLocation mapLocation, MapExecutionStatus status, XQueryExecutor xqueryExecutor) {
    _mapLocation = mapLocation;
    _status = status;
    _xqueryExecutor = xqueryExecutor;
    _validationElemMap = new LinkedHashMap<>();
  }

  @Override
  public Map<ValidationElem, ValidationElem> getValidationElemMap() {
    return _validationElemMap;
  }

  @Override
  public Map<String, String> getVariableMap() {
    return _variableMap;
  }

  @Override
  public void setVariableMap(Map<String, String> map) {
    _variableMap = map;
  }

  /**
   * Each call builds a new ValidationElemImpl; nothing is put in the validation map here.
   */
  @Override
  public ValidationElem getValidationElem(List<?> list, int startIndex) {
    return new ValidationElemImpl(list, startIndex);
  }

  @Override
  public ValidationElem getValidationElem(List<?> list, String mapElemPath) {
    return new ValidationElemImpl(list, mapElemPath);
  }

  @Override
  public SeverityLevel getHighestSeverityLevel() {
    return _status.getHighestSeverityLevel();
  }

  @Override
  public StatusItem addItem(SeverityLevel severityLevel, int errorCode, Throwable exception) {
    return _status.addItem(severityLevel, errorCode, exception);
  }

  @Override
  public StatusItem addItem(SeverityLevel severityLevel, int errorCode) {
    return _status.addItem(severityLevel, errorCode);
  }

  @Override
  public StatusItem createStatusItem(SeverityLevel severityLevel, int errorCode) {
    return _status.createStatusItem(severityLevel, errorCode);
  }

  @Override
  public List<StatusItem> getStatusItems() {
    return _status.getStatusItems();
  }

  @Override
  public Map<String, Object> getExecutionProperties() {
    return _executionProperties;
  }

  @Override
  public void setExecutionProperties(Map<String, Object> executionProperties) {
    _executionProperties = executionProperties;
  }

  @Override
  public StatusItem addMapNode(StatusItem re, String mapElem) {
    // The resource path gets a leading '/' before it is attached with the element name; the node
    // type comes from MAP_ELEMENT's number, 200.
    re.addNode(102, ModelType.MAP_ELEMENT.getNumValue(), '/' + _mapLocation.getResourcePath(), ModelType.MAP_ELEMENT.getNumValue(), mapElem);
    return re;
  }

  @Override
  public DateConverter getDateConverter() {
    // A new converter is returned on every call, so callers share no converter state.
    return new DataFormatConverterDate();
  }

  @Override
  public BinaryConverter getBinaryConverter() {
    return new DataFormatConverterBinary();
  }

  @Override
  public MapLocation getMapLocation() {
    return _mapLocation;
  }

  /**
   * Always false; callers must check this first, because both cache methods below throw
   * UnsupportedOperationException.
   */
  @Override
  public boolean isCaching() {
    return false;
  }

  @Override
  public Object getCachedItem(String key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addCachedItem(String key,Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void saveOutputValue(String elem, Object value, Object context) {
    if ( _valueElemMap == null) {
      _valueElemMap = new HashMap<>();
    }

    Map<Object, Object> valueMap = _valueElemMap.get(elem);
    if (valueMap == null) {
      valueMap = new HashMap<>();

      _valueElemMap.put(elem,valueMap);
    }
    // A second save for the same element and context overwrites the earlier value.
    valueMap.put(context,value);
  }

  @Override
  public Object getSavedOutputValue(String elem, Object context) {
    if ( _valueElemMap == null) {
      return null;
    }

    Map<Object, Object> valueMap = _valueElemMap.get(elem);
    if (valueMap == null) {
      return null;
    }

    return valueMap.get(context);
  }

  @Override
  public void saveOutputIterValues(String elem, List<Object> values, List<Object> contexts) {
    if ( _valueIterElemMap == null) {
      _valueIterElemMap = new HashMap<>();
    }

    Map<Object, List<Object>> valueIterMap = _valueIterElemMap.get(elem);
    if (valueIterMap == null) {
      valueIterMap = new HashMap<>();

      _valueIterElemMap.put(elem,valueIterMap);
    }

    // The first context to meet an element stores the given list object itself; a later call for
    // the same element and context appends its values to that stored list with addAll.
    for ( Object context : contexts) {
      List<Object> foundValues = valueIterMap.get(context);
      if ( foundValues == null) {
        valueIterMap.put(context, values);
      } else {
        foundValues.addAll(values);
      }
    }
  }

  @Override
  public List<Object> getSavedOutputIterValues(String elem, Object context) {
    if ( _valueIterElemMap == null) {
      return null;
    }

    Map<Object, List<Object>> valueIterMap = _valueIterElemMap.get(elem);
    if (valueIterMap == null) {
      return null;
    }

    return valueIterMap.get(context);
  }

  /**
   * Drops the context from the map of every element, so all iteration values saved for it are
   * gone; the single-value map is not touched.
   */
  @Override
  public void resetIterSaved(Object context) {
    if ( _valueIterElemMap == null) {
      return;
    }

    for (Map<Object, List<Object>> valueIterMap: _valueIterElemMap.values() ) {
      valueIterMap.remove(context);
    }
  }

  @Override
  public List<Object> sequenceToList(Object sequenceOfValues) {
    return _xqueryExecutor.sequenceToList(sequenceOfValues);
  }

  @Override
  public String valueToString(Object obj) {
    return _xqueryExecutor.valueToString(obj);
  }

  public MapExecutionStatus getStatus() {
    return _status;
  }

  @Override
  public int getOverallSeverity() {
    return getStatus().getOverallSeverity();
  }

  @Override
  public void exportToXml(Writer writer) throws IOException {
    getStatus().exportToXml(writer);
  }

  @Override
  public boolean isOK() {
    return getStatus().isOK();
  }

  @Override
  public MapExecutionDatabase getMapExecutionDatabase() {
    return _dbExec;
  }

  public void setMapExecutionDatabase(MapExecutionDatabase dbExec) {
    _dbExec = dbExec;
  }

  @Override
  public Set<String> getValueSet(int valueMapInd) {
    if (_xqueryExecutor.getValueSets() == null) {
      return null;
    }

    // The entry at valueMapInd is cast to a list of strings and copied into a new HashSet, so
    // duplicates collapse and order is lost; an index out of range throws.
    List<String> values = (List) _xqueryExecutor.getValueSets().get(valueMapInd);
    Set<String> hSet = new HashSet<>();
    values.forEach(hSet::add);
    return hSet;
  }

  @Override
  public List<?> getValueSets() {
    return _xqueryExecutor.getValueSets();
  }

}
