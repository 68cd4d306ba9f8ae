package org.talend.transform.io.json.input;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.talend.transform.org.json.JSONTokener;
import org.talend.transform.org.json.JSONTokenerException;

/**
 * The top-level values of a JSON text, one after the other (as in newline-delimited JSON). Each is
 * parsed when next is called; a parse failure is a {@link JSONTokenerException}.
 */
public class JsonIterator implements Iterator<Object> {

  private final JSONTokener _tokener;

  public JsonIterator(JSONTokener tokener) {
    _tokener = tokener;
  }

  @Override
  public boolean hasNext() {
    // A result of 0 marks the end of input. back() returns the peeked character so that nextValue
    // reads it.
    if (_tokener.nextClean() == 0) {
      return false;
    }
    _tokener.back();
    return true;
  }

  @Override
  public Object next() {
    // hasNext only skips whitespace and steps back, so calling it again here does no harm. It also
    // lets next be called without hasNext.
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    try {
      return _tokener.nextValue();
    } catch (JSONTokenerException e) {
      // This exception already carries its position, so it is rethrown as is rather than wrapped
      // again.
      throw e;
    } catch (JSONException e) {
      // Failures that org.json does not raise as syntax errors, such as a read failure.
      throw _tokener.syntaxError(e.getMessage(), e);
    }
  }

  public long getLine() {
    return _tokener.getLine();
  }

  public long getColumn() {
    return _tokener.getColumn();
  }
}
