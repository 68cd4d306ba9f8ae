package org.talend.transform.io.json.input;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.json.JSONObject;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.org.json.JSONTokener;

/**
 * The JSON reader that keeps where each value starts in the input. Problems are reported at the
 * line and column of the value concerned (the plain reader gives the end of the top-level value),
 * and the character offset of each operand is given to the expressions.
 */
public class JsonSaxReaderLoc extends JsonSaxReader {

  /**
   * Where the values of each object or array of the current top-level value start: a map by member
   * name for a JSONObject, a list by index for a JSONArray.
   */
  private final Map<Object, Object> _childPositions = new IdentityHashMap<>();
  /**
   * The positions of the values being emitted, innermost first.
   */
  private final Deque<Position> _positions = new ArrayDeque<>();
  private Position _topPosition = new Position(0, 1, 0);
  private JsonCharReader _charReader;

  public JsonSaxReaderLoc(Schema avroSchema, JsonReaderConfig config) {
    super(avroSchema, config);
  }

  @Override
  public JSONTokener newJSONTokener(JsonCharReader reader) {
    // A new tokener means new input, so positions and entered values from the previous input are
    // dropped.
    _charReader = reader;
    _childPositions.clear();
    _positions.clear();
    return new PositionTokener(reader);
  }

  @Override
  public JsonEmitter newJsonEmitter(JsonErrorHandler warningHandler) {
    // Called from the constructor of JsonSaxReader: the fields of this class are only used once
    // parsing has started.
    return new JsonEmitter(getConfig(), this, this, this, warningHandler) {

      @Override
      protected void enterValue(Object jsContainer, Object key) {
        Position position = getPosition(jsContainer, key);
        // A member or item with no recorded start reuses the enclosing value's position, so every
        // enterValue still pushes exactly one entry.
        _positions.push(position == null ? getCurrentPosition() : position);
      }

      @Override
      protected void exitValue() {
        // Must pair with enterValue; popping an empty ArrayDeque throws NoSuchElementException.
        _positions.pop();
      }
    };
  }

  @Override
  public void storeEmittedOperandValue(JsonPrimitiveModel<?> model, String saxValue) {
    super.storeEmittedOperandValue(model, saxValue);
    if (model.isOperand()) {
      // The offset is narrowed to int; input past Integer.MAX_VALUE characters makes toIntExact
      // throw ArithmeticException.
      getOperandOffsets().put(model.getAvroloc(), Math.toIntExact(getCurrentPosition()._offset));
    }
  }

  @Override
  public void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue) {
    // Reported at the start of the innermost value being emitted.
    Position position = getCurrentPosition();
    getSaxErrorHandler().valueDoesNotMatchObject(model.getAvroloc(), JsonConverter.toString(jsValue),
                                                 _charReader.getPublicId(), _charReader.getSystemId(),
                                                 position._line, position._column);
  }

  @Override
  public void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member) {
    // A missing member has no text of its own, so the innermost value being emitted is used.
    Position position = getCurrentPosition();
    getSaxErrorHandler().mandatoryMemberNotFound(model.getAvroloc(), member, _charReader.getPublicId(),
                                                 _charReader.getSystemId(), position._line, position._column);
  }

  @Override
  public void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member) {
    // The unknown member's own start is looked up first, falling back to the innermost value being
    // emitted.
    Position position = getPosition(jsObject, member);
    if (position == null) {
      position = getCurrentPosition();
    }
    getSaxErrorHandler().unknownMemberFound(model.getAvroloc(), member, _charReader.getPublicId(),
                                            _charReader.getSystemId(), position._line, position._column);
  }

  @Override
  public void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue) {
    Position position = getCurrentPosition();
    getSaxErrorHandler().valueDoesNotMatchAnyAlternative(model.getAvroloc(), JsonConverter.toString(jsValue),
                                                         _charReader.getPublicId(), _charReader.getSystemId(),
                                                         position._line, position._column);
  }

  /**
   * Outside any entered value, the start of the top-level value is used.
   */
  private Position getCurrentPosition() {
    return _positions.isEmpty() ? _topPosition : _positions.peek();
  }

  @SuppressWarnings("unchecked")
  private Position getPosition(Object jsContainer, Object key) {
    // Looked up by identity: only the exact JSONObject or JSONArray instance the tokener built
    // finds its positions.
    Object children = _childPositions.get(jsContainer);
    if (children instanceof Map) {
      return ((Map<String, Position>) children).get(key);
    }
    if (children instanceof List && key instanceof Integer) {
      List<Position> items = (List<Position>) children;
      int index = (Integer) key;
      // An index past the recorded items gives null, as an unrecorded member name does.
      return index < items.size() ? items.get(index) : null;
    }
    return null;
  }

  private static final class Position {

    private final long _offset;
    private final int _line;
    private final int _column;

    /**
     * Line and column must fit in an int, or toIntExact throws ArithmeticException.
     */
    private Position(long offset, long line, long column) {
      _offset = offset;
      _line = Math.toIntExact(line);
      _column = Math.toIntExact(column);
    }
  }

  /**
   * The values of one object or array being parsed, with the last string read in it: for an
   * object, that is the name of the member whose value comes next.
   */
  private static final class Frame {

    private final Map<String, Position> _members;
    private final List<Position> _items;
    private String _lastString;

    private Frame(boolean object) {
      _members = object ? new HashMap<>() : null;
      _items = object ? null : new ArrayList<>();
    }

    private void add(Position position) {
      // In an array every value is appended, so list index n is item n. In an object a value is
      // kept only when a name precedes it, and the name is then cleared so it is used once.
      if (_members == null) {
        _items.add(position);
      } else if (_lastString != null) {
        _members.put(_lastString, position);
        _lastString = null;
      }
    }

    private Object getPositions() {
      return _members == null ? _items : _members;
    }
  }

  /**
   * Notes where each value starts while org.json builds the objects and arrays.
   */
  private final class PositionTokener extends JSONTokener {

    private final Deque<Frame> _frames = new ArrayDeque<>();

    private PositionTokener(Reader reader) {
      super(reader);
    }

    @Override
    public String nextString(char quote) {
      String string = super.nextString(quote);
      if (!_frames.isEmpty()) {
        // The last string read in the open container; when the next value starts, this is the
        // member name for an object.
        _frames.peek()._lastString = string;
      }
      return string;
    }

    @Override
    public Object nextValue() {
      char c = nextClean();
      if (c == 0) {
        // At the end of the input, where org.json reports the missing value.
        return super.nextValue();
      }
      // nextClean has already consumed the first character, so its offset is getOffset() minus
      // one.
      Position position = new Position(getOffset() - 1, getLine(), getColumn());
      // The character is unread so org.json parses the value from its start.
      back();
      Frame parent = _frames.peek();
      if (parent == null) {
        // A new top-level value: the positions of the previous one are no longer needed.
        _childPositions.clear();
        _topPosition = position;
      } else {
        parent.add(position);
      }
      // A string value also passes through nextString and sets _lastString; clearing it keeps that
      // value from being taken as the next member's name.
      if (c != '{' && c != '[') {
        Object value = super.nextValue();
        if (parent != null) {
          parent._lastString = null;
        }
        return value;
      }
      Frame frame = new Frame(c == '{');
      _frames.push(frame);
      try {
        Object value = super.nextValue();
        // Keyed by the instance org.json built, which the emitter later passes back as
        // jsContainer.
        _childPositions.put(value, frame.getPositions());
        return value;
      } finally {
        // Popped in finally so a parse error leaves no stale frame behind for later values.
        _frames.pop();
      }
    }
  }
}
