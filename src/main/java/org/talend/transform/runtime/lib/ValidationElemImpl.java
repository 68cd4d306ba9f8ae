package org.talend.transform.runtime.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.talend.transform.runtime.common.MapExecutionRuntimeContext;
import org.talend.transform.runtime.common.MapExecutionRuntimeContextManager;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.ValidationElem;

/**
 * One element of the validation item list a map passes to the validation functions. An element takes
 * five items: map element path, line, column, status code and severity name (OK, INFO, WARN, ERROR,
 * FATAL); a null item or the string "null" leaves the item unset, giving code 304 and severity ERROR.
 * Line and column locate the validation in the map; with the map element path they identify the
 * element, so equal elements are the same validation.
 */
public class ValidationElemImpl implements ValidationElem {

  /**
   * Items one element reads from the list; the next element starts at start + ITEM_COUNT.
   */
  private static final int ITEM_COUNT = 5;

  private final String _mapElemPath;
  private final int _line;
  private final int _column;
  private final int _nextIndex;

  /**
   * Defaults kept when the code or severity item is unset.
   */
  private int _code = StatusItem.RUNTIME_VALIDATION_REPORT;
  private SeverityLevel _severity = SeverityLevel.ERROR;

  private final List<Object[]> _descriptions = new ArrayList<>();

  public ValidationElemImpl(List<?> items, int start) {
    // Items are read at fixed offsets from start; a list shorter than start + 5 throws
    // IndexOutOfBoundsException.
    _mapElemPath = toStr(items.get(start));
    _line = toInt(items.get(start + 1), -1);
    _column = toInt(items.get(start + 2), -1);
    // Numbers are parsed from their trimmed text, so " 12 " gives 12; non-numeric text throws
    // NumberFormatException.
    _code = toInt(items.get(start + 3), _code);
    String severity = toStr(items.get(start + 4));
    if (severity != null) {
      // The severity name is used as given, without trimming.
      _severity = SeverityLevel.valueOf(severity);
    }
    _nextIndex = start + ITEM_COUNT;
  }

  /**
   * Identifies a validation by its line and column (the two items of the list) and its map element.
   */
  public ValidationElemImpl(List<?> lineColumn, String mapElemPath) {
    // Only the identity fields are set; code and severity keep their defaults.
    _mapElemPath = mapElemPath;
    _line = toInt(lineColumn.get(0), -1);
    _column = toInt(lineColumn.get(1), -1);
    // The whole list is consumed, so the next index is its size.
    _nextIndex = lineColumn.size();
  }

  @Override
  public int getNextIndex() {
    return _nextIndex;
  }

  @Override
  public void addDescription(int descKey, String descStr, Object value) {
    _descriptions.add(new Object[] { descKey, descStr, value });
  }

  @Override
  public void setSeverity(SeverityLevel severity) {
    _severity = severity;
  }

  @Override
  public void setCode(int code) {
    _code = code;
  }

  /**
   * Reports this element in the status of the current run: at top level when there is no parent, else
   * inside the parent. The item names the map element and carries the descriptions added so far.
   */
  @Override
  public StatusItem addSingleReport(StatusItem parent) {
    MapExecutionRuntimeContext ec = MapExecutionRuntimeContextManager.get();
    StatusItem item;
    if (parent == null) {
      item = ec.addItem(_severity, _code);
    } else {
      item = ec.createStatusItem(_severity, _code);
      parent.addItem(item);
    }
    // Descriptions go onto the item in the order they were added.
    for (Object[] description : _descriptions) {
      item.addDescription((Integer) description[0], (String) description[1], description[2]);
    }
    if (_mapElemPath != null) {
      ec.addMapNode(item, _mapElemPath);
    }
    return item;
  }

  private static String toStr(Object item) {
    // The text "null" counts as unset, as does a null item.
    return item == null || "null".equals(item) ? null : item.toString();
  }

  private static int toInt(Object item, int defaultValue) {
    String value = toStr(item);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ValidationElemImpl)) {
      return false;
    }
    ValidationElemImpl other = (ValidationElemImpl) obj;
    // Code, severity and descriptions are left out, so elements differing only in those are equal.
    return _line == other._line && _column == other._column && Objects.equals(_mapElemPath, other._mapElemPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_mapElemPath, _line, _column);
  }
}
