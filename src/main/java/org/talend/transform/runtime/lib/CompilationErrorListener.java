/*
 * Collects errors and warnings raised while a query is compiled and records them as status items
 * on the shared MapExecutionStatus. Each report carries the message, and when a source locator
 * exists, an excerpt of the query text around the failing line plus the line and column. A report
 * whose message and position match an existing item is dropped. None of the handlers rethrows, so
 * compilation goes on and the caller must read the status afterwards.
 */
package org.talend.transform.runtime.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

public class CompilationErrorListener implements ErrorListener {

  private final MapExecutionStatus _executionStatus;
  /**
   * Full query source, used only to build the excerpt around an error.
   */
  private final String _queryText;

  public CompilationErrorListener(MapExecutionStatus executionStatus, String queryText) {
    _executionStatus = executionStatus;
    _queryText = queryText;
  }

  /**
   * The locator check uses e.getLocator() again, which holds the same value as locator; without a
   * locator only the reason is stored.
   */
  private void handleError(TransformerException e, int error, SeverityLevel severity) {
    String reason = e.getMessage();
    SourceLocator locator = e.getLocator();
    if (alreadyReported(reason, locator)) {
      return;
    }

    StatusItem si = _executionStatus.addItem(severity, error);
    si.addDescription(201, reason);

    if (e.getLocator() != null) {
      si.addDescription(203, null, formatSourceCode(_queryText, locator.getLineNumber()));
      si.setLineNumber(locator.getLineNumber());
      si.setColumnNumber(locator.getColumnNumber());
    }
  }

  /**
   * Message strings are compared with the null-tolerant equals below. With no locator, any item
   * with the same message counts as a duplicate whatever its position; with a locator, line and
   * column must match as well.
   */
  private boolean alreadyReported(String reason, SourceLocator locator) {
    return (_executionStatus.getStatusItems().stream().filter(si -> {
      boolean r = equals(reason, (String) si.getDescription(201));
      if (locator != null) {
        r &= si.getLineNumber() == locator.getLineNumber();
        r &= si.getColumnNumber() == locator.getColumnNumber();
      }
      return r;
    }).findFirst().isPresent());
  }

  @Override
  public void error(TransformerException e) throws TransformerException {
    handleError(e, 201, SeverityLevel.ERROR);
  }

  @Override
  public void warning(TransformerException e) throws TransformerException {
    handleError(e, 287, SeverityLevel.WARN);
  }

  @Override
  public void fatalError(TransformerException e) throws TransformerException {
    handleError(e, 201, SeverityLevel.FATAL);
  }

  private static final int LINES_BEFORE_AFTER_ERROR = 10;

  private String formatSourceCode(String code, int lineNumber) {
    try (BufferedReader reader = new BufferedReader(new StringReader(code))) {
      long lineNumSize = code.chars().filter(c -> c == '\n').count();
      String format = "%" + String.valueOf(lineNumSize).length() + "d %s\n";
      StringBuilder sb = new StringBuilder();
      sb.append("\n");
      String line = reader.readLine();
      for(int i = 1; line != null && i <= lineNumber + LINES_BEFORE_AFTER_ERROR; i++, line = reader.readLine()) {
        if (i >= lineNumber - LINES_BEFORE_AFTER_ERROR) {
          sb.append(String.format(format, i, line));
        }
      }
      return sb.toString();
    } catch (IOException e) {
      // A StringReader does not really fail, so this path just falls back to the whole query text.
      return code;
    }
  }
  
  public static boolean equals(String str1, String str2) {
    return (str1 == null) ? (str2 == null) : (str1.equals(str2));
  }

}
