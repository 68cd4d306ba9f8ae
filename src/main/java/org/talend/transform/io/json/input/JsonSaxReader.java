/*
 * Turns a JSON input stream into SAX events shaped by a model tree taken from the reader config.
 * parse opens a character reader and a tokenizing iterator, then runs each JSON value the iterator
 * yields through the root model, whose emitter calls back into the produce methods to open, fill
 * and close elements. Expressions evaluated during that walk read operand values gathered by the
 * store methods, with a transient layer shadowing the emitted values until it is cleared.
 * Validation problems reported by the emitter go to an inner handler, which forwards them to the
 * registered SAX ErrorHandler or, when none is set, to the log. The reader, iterator and handler
 * exist only once parse has started, so the location helpers depend on that order.
 */
package org.talend.transform.io.json.input;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractExprSaxReader;
import org.talend.transform.io.DsqlSaxReader;
import org.talend.transform.io.ExprReaderContext;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.io.expr.ReaderExprException;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;
import org.talend.transform.org.json.JSONTokenerException;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class JsonSaxReader extends AbstractExprSaxReader implements JsonProducer, JsonExprInterpreter,
                                                                     JsonMatcherFactory, ExprReaderContext,
                                                                     JsonErrorHandler,
                                                                     DsqlSaxReader {
 
  private static final Logger _log = LoggerFactory.getLogger(JsonSaxReader.class);
  private final JsonReaderConfig _config;
  private JsonCharReader _charReader;
  private JsonIterator _iterator;
  private final JsonEmitter _emitter;
  private JsonSaxErrorHandler _saxErrorHandler;
  /**
   * Operand values keyed by Avro location, in insertion order; only primitive models flagged as
   * operands are recorded.
   */
  private final Map<String, Object> _emittedOperandValues = new LinkedHashMap<>();
  /**
   * Created lazily as a copy of the emitted values plus tentative ones; while it is null,
   * getOperandValues falls back to the emitted map.
   */
  private Map<String, Object> _transientOperandValues;
  /**
   * Exposed through getOperandOffsets; no method in this class adds entries to it.
   */
  private final Map<String, Object> _operandOffsets = new LinkedHashMap<>();
  
  public JsonSaxReader(Schema avroSchema, JsonReaderConfig config) {
    super(avroSchema, config);
    _config = config;
    // Runs from the constructor, after _config is set, so the emitter can read it; a subclass
    // override of newJsonEmitter runs before that subclass's own fields are initialised.
    _emitter = newJsonEmitter(this);
  }

  @Override
  public void setUsedWithDsqlRuntime(boolean used) {
    _emitter.setUsedWithDsqlRuntime(used);
  }

  @Override
  public boolean isUsedWithDsqlRuntime() {
    return _emitter.isUsedWithDsqlRuntime();
  }

  @Override
  public void parse(Source input) throws IOException, SAXException {
    final JsonModel<?> rootModel = _config.getRootModel();
    _log.debug(new StringBuilder("Parsing ").append(rootModel.getSaxName()).append(" started").toString());
    long startTime = System.currentTimeMillis();
    try {
      // Reader, iterator and error handler are rebuilt on every call; the public id, system id,
      // line and column used in error reports are read from them.
      _charReader = new JsonCharReader(input, _config.getEncoding());
      _iterator = new JsonIterator(
                                   newJSONTokener(_charReader));
      _saxErrorHandler = newJsonSaxErrorHandler(this);
      startDocument();
      // Every top-level value the iterator yields is parsed against the same root model inside one
      // start/endDocument pair.
      _iterator.forEachRemaining(jsValue -> parse(rootModel, jsValue));
      endDocument();
    } catch (JSONTokenerException e) {
      final String message = Messages.getMessage("JsonIterator.parseFailure", e.getLine(), e.getColumn(), e.getMessage());
      final JSONTokenerException jte = e;
      final int lineNumber = (int) jte.getLine();
      final int columnNumber = (int) jte.getColumn();
      throw new JsonSaxReaderException(message, e, getPublicId(), getSystemId(), lineNumber,
                                       columnNumber, getXpathLocation().get());
    }
    // The duration is logged only when no tokenizer exception escaped the try block.
    long endTime = System.currentTimeMillis();
    _log.debug(new StringBuilder("Parsing ").append(rootModel.getSaxName())
                                             .append(" ended. Duration ")
                                             .append(endTime - startTime)
                                             .append("ms")
                                             .toString());
  }

  /**
   * SAXException is rethrown unchecked because this method runs inside the forEachRemaining
   * lambda.
   */
  private void parse(JsonModel<?> model, Object jsValue) {
    try {
      // Parent elements open before and close after each value, so every value's output nests
      // inside them.
      startParentElements();
      if (isMultiRow(model, jsValue)) {
        emitMultiRows(model, jsValue);
      } else {
        model.accept(_emitter, jsValue);
      }
      endParentElements();
    } catch (SAXException e) {
      throw new JsonSaxReaderException(e, getXpathLocation().get());
    }
  }

  /**
   * Public hook that a subclass can override to supply a different tokenizer over the same
   * character reader.
   */
  public JSONTokener newJSONTokener(JsonCharReader reader) {
    return new JSONTokener(reader);
  }
  
  public JsonEmitter newJsonEmitter(JsonErrorHandler warningHandler) {
    return new JsonEmitter(_config, this, this, this, warningHandler);
  }
  
  public JsonReaderConfig getConfig() {
    return _config;
  }
  
  @Override
  public void endDocument() throws SAXException {
    // The null check covers endDocument being reached without parse having created a reader.
    if (_charReader != null) {
      try {
        _charReader.close();
      } catch (IOException e) {
        throw new SAXException(e);
      }
    }    
    super.endDocument();
  }

  /**
   * Example: an object model named rows with members a and b, given {"rows":[{..},{..}]}, returns
   * true and each element is emitted as its own row; {"rows":[..],"x":1} has length 2 and returns
   * false.
   */
  private boolean isMultiRow(JsonModel<?> model, Object jsValue) {
   
    if (model instanceof JsonObjectModel) {
      JsonObjectModel joModel = (JsonObjectModel) model;
      Map<String, JsonModel<? extends JsonModel<?>>> members = joModel.getMembers();
      // When the model's only member is an array, the array is left to the model itself rather
      // than split into rows.
      if (members.size() == 1 && (members.values().iterator().next() instanceof JsonArrayModel)) {
        // single member of type array: special case
        return false;
      }
      
      String modelName = joModel.getJsonName();
      if (jsValue instanceof JSONObject) {
        JSONObject jsObject = (JSONObject) jsValue;
        if (jsObject.length() == 1 && jsObject.has(modelName) && jsObject.get(modelName) instanceof JSONArray) {
          return true;
        }
      }
    }
    return false;
  }

  private void emitMultiRows(JsonModel<?> model, Object jsValue) {
    // Safe cast only because isMultiRow has already confirmed a JSONObject holding an array under
    // this name.
    JSONArray rows = ((JSONObject)jsValue).getJSONArray(model.getJsonName());
    // Each array element goes through the same model, so one object model produces one element per
    // row.
    rows.forEach(row -> model.accept(_emitter, row));
  }

  @Override
  public void produceStartNull(String saxName) {
    try {
      // The nil attributes mark an element that stands for a JSON null.
      startElement(saxName, getNilAttributes());
    } catch (SAXException e) {
      throw new JsonSaxReaderException(e, getXpathLocation().get());
    }
  }

  @Override
  public void produceStart(String saxName) {
    try {
      startElement(saxName);
    } catch (SAXException e) {
      throw new JsonSaxReaderException(e, getXpathLocation().get());
    }
  }

  @Override
  public void produceStart(String saxName, boolean emptyArray) {
    // Empty arrays get a marker attribute so they can be told apart from elements with no
    // attributes.
    AttributesImpl attributes = emptyArray ? getEmptyArrayAttributes() : EMPTY_ATTR;
    try {
      startElement(saxName, attributes);
    } catch (SAXException e) {
      throw new JsonSaxReaderException(e, getXpathLocation().get());
    }
  }

  @Override
  public void produceEnd(String saxName) {
    try {
      endElement(saxName);
    } catch (SAXException e) {
      throw new JsonSaxReaderException(e, getXpathLocation().get());
    }
  }

  @Override
  public void produceValue(String saxName, Object jsValue) {
    try {
      // jsValue must be non-null, since toString is called on it directly.
      characters(saxName, jsValue.toString());
    } catch (SAXException e) {
      throw new JsonSaxReaderException(e, getXpathLocation().get());
    }
  }

  @Override
  public JsonMatcher getMatcher(JsonChoiceModel model) {
    // Choice models that carry is-present expressions are matched by evaluating them through this
    // reader; all others use the config-driven default matcher.
    return model.hasIsPresentExprs() ? new JsonExprMatcher(this) : new JsonDefaultMatcher(_config);
  }

  @Override
  public boolean evalIsPresent(JsonModel<?> model) {
    try {
      // Evaluates the model's is-present expression at its Avro location with this reader as
      // context, so it sees getOperandValues; a failure is rethrown with the expression text and
      // location.
      return evaluateAsBoolean(this, model.getAvroloc(), model.getIsPresentExprAsText(),
                               SchemaExpressionConstants.ExpressionProperty.IS_PRESENT);
    } catch (ReaderExprException e) {
      throw new JsonSaxReaderException(Messages.getMessage("JsonSaxReader.exprEvalFailure",
                                                           model.getIsPresentExprAsText(), model.getAvroloc()),   
                                       e, getXpathLocation().get());
    }
  }

  @Override
  public void evalUtilExpression(JsonModel<?> model) {
    try {
      evaluate(this, model.getAvroloc(), model.getUtilExprAsText(),
               SchemaExpressionConstants.ExpressionProperty.UTIL);
    } catch (ReaderExprException e) {
      throw new JsonSaxReaderException(Messages.getMessage("JsonSaxReader.exprEvalFailure",
                                                           model.getUtilExprAsText(), model.getAvroloc()), 
                                       e, getXpathLocation().get());
    }
  }

  @Override
  public void storeEmittedOperandValue(JsonPrimitiveModel<?> model, String saxValue) {
    if (model.isOperand()) {
      // A later value at the same Avro location overwrites the earlier one.
      _emittedOperandValues.put(model.getAvroloc(), saxValue);
    }
  }

  @Override
  public void storeTransientOperandValue(JsonPrimitiveModel<?> model, String saxValue) {
    if (model.isOperand()) {
      // On the first transient store the layer starts as a copy of the emitted values; e.g.
      // emitted {a=1} plus a transient b=2 makes getOperandValues return {a=1, b=2} until
      // cleanTransientOperandValues brings it back to {a=1}.
      if (_transientOperandValues == null) {
        _transientOperandValues = new LinkedHashMap<>();
        _transientOperandValues.putAll(_emittedOperandValues);
      }
      _transientOperandValues.put(model.getAvroloc(), saxValue);
    }
  }

  @Override
  public void cleanTransientOperandValues() {
    // Discards every transient value at once; the emitted map is untouched.
    _transientOperandValues = null;
  }

  @Override
  public Map<String, Object> getOperandOffsets() {
    return _operandOffsets;
  }

  @Override
  public Map<String, Object> getOperandValues() {
    return _transientOperandValues == null ? _emittedOperandValues : _transientOperandValues;
  }

  @Override
  public void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue) {
    // Object mismatches go to the handler's error path, while the other three reports go to its
    // warn path.
    getSaxErrorHandler().valueDoesNotMatchObject(model.getAvroloc(), JsonConverter.toString(jsValue),
                                                 getPublicId(), getSystemId(), getLine(), getColumn());
  }

  @Override
  public void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member) {
    getSaxErrorHandler().mandatoryMemberNotFound(model.getAvroloc(), member, getPublicId(),
                                                 getSystemId(), getLine(), getColumn());
  }
  
  @Override
  public void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member) {
    getSaxErrorHandler().unknownMemberFound(model.getAvroloc(), member, getPublicId(),
                                            getSystemId(), getLine(), getColumn());
  }

  @Override
  public void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue) { 
    getSaxErrorHandler().valueDoesNotMatchAnyAlternative(model.getAvroloc(), JsonConverter.toString(jsValue),
                                                         getPublicId(), getSystemId(), getLine(), getColumn());
  }
  
  public JsonSaxErrorHandler newJsonSaxErrorHandler(JsonSaxReader jsonSaxReader) {
    // Each callback resolves a message by key, then delegates to warn or error with the position
    // taken when the problem was reported.
    return new JsonSaxErrorHandler() {

      @Override
      public void mandatoryMemberNotFound(String avroloc, String member, String publicId, String systemId, int line, int column) {
        warn(Messages.getMessage("JsonSaxReader.mandatoryMemberNotFound", member, avroloc),
             publicId, systemId, line, column);
      }
      
      @Override
      public void unknownMemberFound(String avroloc, String member, String publicId, String systemId, int line, int column) {
        warn(Messages.getMessage("JsonSaxReader.unknownMemberFound", member, avroloc),
            publicId, systemId, line, column);
      }

      @Override
      public void valueDoesNotMatchAnyAlternative(String avroloc, String value, String publicId, String systemId, int line,
                                                  int column) {
        warn(Messages.getMessage("JsonSaxReader.valueDoesNotMatchAnyAlternative", value, avroloc),
             publicId, systemId, line, column);
      }

      @Override
      public void valueDoesNotMatchObject(String avroloc, String value, String publicId, String systemId, int line, int column) {
        error(Messages.getMessage("JsonSaxReader.objectHasIncompatibleMember", value, avroloc),
              publicId, systemId, line, column);
      }

      // With no ErrorHandler the message is only logged; otherwise it is wrapped with the current
      // xpath location, and a SAXException from the handler is logged, so parsing goes on.
      public void warn(String msg, String publicId, String systemId, int line, int column) {
        try {
          ErrorHandler eh = JsonSaxReader.this.getErrorHandler();
          if (eh == null) {
            _log.warn(msg);
          } else {
            JsonSaxReaderException sre = new JsonSaxReaderException(msg, publicId, systemId, line, column,
                                                                    JsonSaxReader.this.getXpathLocation().get());
            eh.warning(new SaxParseReaderException(sre));
          }
        } catch (SAXException e) {
          _log.error(msg, e);
        }
      }

      // Same as warn, except a SAXException thrown by the handler is rethrown unchecked and stops
      // the parse.
      public void error(String msg, String publicId, String systemId, int line, int column) {
        try {
          ErrorHandler eh = JsonSaxReader.this.getErrorHandler();
          if (eh == null) {
            _log.error(msg);
          } else {
            JsonSaxReaderException sre = new JsonSaxReaderException(msg, publicId, systemId, line, column,
                                                                    JsonSaxReader.this.getXpathLocation().get());
            eh.error(new SaxParseReaderException(sre));
          }
        } catch (SAXException e) {
          throw new JsonSaxReaderException(e, JsonSaxReader.this.getXpathLocation().get());
        }
      }
    };
  }

  public JsonSaxErrorHandler getSaxErrorHandler() {
    return _saxErrorHandler;
  }

  private String getPublicId() {
    // Requires parse to have created the character reader; before that _charReader is null.
    return _charReader.getPublicId();
  }

  private String getSystemId() {
    return _charReader.getSystemId();
  }

  private int getLine() {
    // toIntExact throws ArithmeticException when the line does not fit in an int, instead of
    // wrapping.
    return Math.toIntExact(_iterator.getLine());
  }

  private int getColumn() {
    return Math.toIntExact(_iterator.getColumn());
  }

}
