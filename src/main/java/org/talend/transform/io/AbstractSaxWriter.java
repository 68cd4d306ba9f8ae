/*
 * Drives an Avro-schema-based writer from SAX parse events: each SAX callback goes to the current
 * SaxWriterState, which returns the next state and calls back into this class through the
 * SaxWriterContext methods (setCurrentRecord, lookupFieldByName, unsetCurrentPrimitive and so on).
 * A stack of StateContext objects mirrors the open records, unions, maps, map entries, arrays and
 * primitives, and every push or pop also moves an AvroLocationBuilder path that appears in error
 * messages. The ParentInfo handed to each abstract start/end/write hook is rebuilt by walking that
 * stack downwards. Contexts opened implicitly while resolving elements hidden behind invisible
 * fields are marked not started and are closed on their own once their content ends.
 * startDocument, or the first startElement, must run first, because it creates the state and the
 * location builder.
 */
package org.talend.transform.io;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.io.cache.RecordsSchemaCache;
import org.talend.transform.io.context.DimensionContext;
import org.talend.transform.io.context.EntryContext;
import org.talend.transform.io.context.MapContext;
import org.talend.transform.io.context.PrimitiveContext;
import org.talend.transform.io.context.RecordContext;
import org.talend.transform.io.context.StateContext;
import org.talend.transform.io.context.UnionContext;
import org.talend.transform.io.utils.XmlAttributesUtils;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Concrete writers choose the output format by implementing the abstract hooks; the union and map
 * entry hooks do nothing unless overridden.
 */
public abstract class AbstractSaxWriter extends DefaultHandler implements SaxWriterContext, SaxWriterEventInfo, SaxWriter {

    private static final Logger _log = LoggerFactory.getLogger(AbstractSaxWriter.class);

    private static final boolean _Trace = false;

    /**
     * Read once when the class loads, and guards the trace calls that build their messages by
     * string concatenation.
     */
    private static boolean _isTracing = _log.isDebugEnabled();

    /**
     * Used to reject a map root, to detect row elements named like the root, and to name the
     * schema in error messages.
     */
    private final Schema _rootSchema;

    /**
     * The top is the innermost open construct and index 0 is the root; getParentInfo and
     * getCurrentRecordContext read the stack by index.
     */
    private final Stack<StateContext> _context = new Stack<>();

    /**
     * Holds the prefixes declared by schemas through the talend.xml.namespaces property; record
     * start and end push and pop them, and toElementName reads them.
     */
    private final XmlNamespaceContext _xmlNsContext = new XmlNamespaceContext();
    
    // field position of the current element, read from the __talendQualFieldPos attribute (-1 when absent)
    private int _qualFieldPos;

    /**
     * Created in startDocument, so getCurrentLocation, reportStatus and the error paths need a
     * started document.
     */
    private AvroLocationBuilder _locationBuilder;

    /**
     * Null until the first document starts; each SAX callback replaces it with the state returned
     * by the current state.
     */
    private SaxWriterState _state;
    
    /**
     * Set from the nil attribute at each startElement; states may change it through the
     * isNilElement(boolean) setter.
     */
    private boolean _isNilElement;

    // the text of the current primitive, or of an attributes wrapper record, which SAX may hand on in
    // several chunks; it is written whole when the primitive or the record ends
    private final StringBuilder _primitiveText = new StringBuilder();

    /**
     * Refreshed at each startElement and reset by clearEmptyArrayElement.
     */
    private boolean _isEmptyArrayElement;

    /**
     * Attributes of the latest start element only, keyed by prefix-qualified name and rebuilt by
     * storeXmlAttributes.
     */
    private final Map<String, String> _xmlAttributes = new HashMap<>();
    
    /**
     * Optional; when it is null, signalWarning and signalError write to the log instead.
     */
    private SaxWriterErrorHandler _errorHandler;

    /**
     * One cache shared by every RecordContext this writer creates.
     */
    private final RecordsSchemaCache _recordsSchemaCache;

    private final RepConfiguration _repConfiguration;

    /**
     * The root schema's namespace prefixes are registered at once, so the prefix of the very first
     * element can already be resolved by toElementName.
     */
    public AbstractSaxWriter(Schema schema, RepConfiguration repConfiguration) {
        _rootSchema = schema;
        _repConfiguration = repConfiguration;
        setSchemaNSPrefixes(schema);

        _recordsSchemaCache = new RecordsSchemaCache();
    }
    
    @Override
    public void startDocument() throws SAXException {
        // Fails before any output when the root is a map and the subclass keeps the default
        // acceptsMapAsRoot of false.
        checkSchemaIsSupported();
        _state = SaxWriterState.DOCUMENT_BEGIN;
        // A new builder for each document, so the paths of an earlier document do not leak into
        // this one.
        _locationBuilder = new AvroLocationBuilder();
        trace("-> startWriter ");
        startWriter();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        SaxWriterState entryState = _state;

        // Names are rebuilt with the prefixes the schema declares, not the ones in the document.
        // For example, a URI bound in the schema to ns1 yields ns1:item whatever prefix the XML
        // used.
        String startedElementName = toElementName(uri, localName, qName);
        
        // get the index of this node from the custom attribute
        int qualifierAttrIndex = atts.getIndex("", "__talendQualFieldPos");
        // Integer.parseInt throws NumberFormatException when the attribute value is not a number.
        _qualFieldPos = (qualifierAttrIndex == -1)?  -1: Integer.parseInt(atts.getValue(qualifierAttrIndex));
        
        _isNilElement = XmlAttributesUtils.hasNilAttribute(atts);

        int emptyArrayAttrIndex = atts.getIndex("", "__osdt__empty_array");
        // True only when the attribute is present and its value is "true", ignoring case.
        _isEmptyArrayElement = emptyArrayAttrIndex < 0
                ? false
                : Boolean.parseBoolean(atts.getValue(emptyArrayAttrIndex));

        // Lets the handler work when a parser skips startDocument: the first element creates the
        // state and the location builder.
        if (_state == null) {
            startDocument();
        }

        // Stored before the state transition because lookupFieldByName, through isMatch, reads
        // xsi:type from these attributes during that transition.
        storeXmlAttributes(atts);

        _state = _state.startElement(startedElementName, this);
        if (_isTracing)
            trace("startElement=" + startedElementName + ", " + entryState + "-->" + _state);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        SaxWriterState entryState = _state;
        String elementName = toElementName(uri, localName, qName);
        // The state closes any matching context through the unset methods, which return the state
        // saved when that context opened.
        _state = _state.endElement(elementName, this);
        if (_isTracing)
            trace("endElement=" + elementName + ", " + entryState + "-->" + _state);
    }

    @Override
    public void characters(char[] chars, int start, int len) throws SAXException {
        try {
            SaxWriterState entryState = _state;
            // Any failure, including one thrown by a state, becomes a SAXException naming the
            // location, the current schema, the root schema and the text, with newlines shown as
            // \n.
            _state = _state.characters(chars, start, len, this);
            if (_isTracing) {
                _log.debug("characters=" + new String(chars, start, len).replaceAll("\n", "\\\\n") + ", " + entryState + "-->"
                        + _state);
            }
        } catch (Exception e) {
            throw new SAXException(
                    Messages.getMessage("SaxWriter.CharacterWriteException", _locationBuilder,
                            getCurrentContext().getSchema(), _rootSchema.getFullName(), new String(chars, start, len).replaceAll("\n", "\\\\n")),
                    e);
        }
    }
    
    @Override
    public void endDocument() throws SAXException {
        // Resets the state before endWriter; startDocument sets the same state again for a
        // following document.
        _state = SaxWriterState.DOCUMENT_BEGIN;
        if (_isTracing)
            trace("-> endWriter ");
        endWriter();
    }

    private StateContext getCurrentContext() {
        if (_context.isEmpty()) {
            return null;
        }
        return _context.peek();
    }

    /**
     * Index of the entry just below the top. It is -1 with zero or one entries, which
     * getParentInfo turns into a null parent for the root.
     */
    private int getParentContextIndex() {
        return _context.size() - 2;
    }

    /**
     * Sends the context to its matching unset method, which fires the end hook and pops it; a
     * context of any other kind is left untouched.
     */
    private void unsetContext(StateContext context) {
        if (context instanceof RecordContext) {
            unsetCurrentRecord((RecordContext) context);
        } else if (context instanceof UnionContext) {
            unsetCurrentUnion((UnionContext) context);
        } else if (context instanceof MapContext) {
            unsetCurrentMap((MapContext) context);
        } else if (context instanceof EntryContext) {
            unsetCurrentEntry((EntryContext) context);
        } else if (context instanceof DimensionContext) {
            unsetCurrentDimension((DimensionContext) context);
        } else if (context instanceof PrimitiveContext) {
            unsetCurrentPrimitive((PrimitiveContext) context);
        }
    }

    /**
     * After a pop, a union left on top that was opened implicitly (not started) only wrapped the
     * context just closed, so it is closed too. For example, closing the inner record of [Record,
     * Union(not started), Record] also ends the union and leaves the outer record on top.
     */
    private void popCurrentContext() {
        popContext();
        while (isCurrentContextImplicitUnion()) {
            unsetContext(getCurrentContext());
        }
    }

    private boolean isCurrentContextImplicitUnion() {
        StateContext currentContext = getCurrentContext();
        if (currentContext instanceof UnionContext && !currentContext.isStarted()) {
            return true;
        }
        return false;
    }

    /**
     * An empty stack counts as started, so callers only act on an implicit context that really
     * exists.
     */
    private boolean isCurrentContextStarted() {
        StateContext context = getCurrentContext();
        if (context != null && !context.isStarted()) {
            return false;
        }
        return true;
    }

    /**
     * Closes implicit contexts from the top down, firing their end hooks, until a started context
     * or an empty stack remains.
     */
    public void unsetNotStartedElements() {
        StateContext context = getCurrentContext();
        while (context != null && !context.isStarted()) {
            unsetContext(context);
            context = getCurrentContext();
        }
    }

    /**
     * Used by every public unset method: implicit wrappers above the element being closed are
     * ended first, and the top must then be of the requested class, else IllegalArgumentException
     * is thrown.
     */
    @SuppressWarnings("unchecked")
    private <T extends StateContext> T restoreStateContext(Class<T> clazz) {
        if (!isCurrentContextStarted()) {
            unsetNotStartedElements();
        }
        StateContext context = getCurrentContext();
        if (context == null || !clazz.isInstance(context)) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.UnexpectedContext", context, clazz));
        }
        return (T) context;
    }

    @Override
    public void setCurrentRecord(Schema schema, SaxWriterState state) {
        setCurrentRecord(schema, state, true);
    }

    /**
     * started is false only for records opened while descending through invisible fields; such
     * records close on their own later. The context is pushed before getCurrentParentInfo so that
     * index size-2 points at the enclosing context.
     */
    private void setCurrentRecord(Schema schema, SaxWriterState state, boolean started) {
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        if (schema.getType() != Type.RECORD) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.NotARecordSchema", schema));
        }
        setSchemaNSPrefixes(schema);
        pushContext(schema, new RecordContext(schema, state, acceptsOutOfOrderFields(), started, _recordsSchemaCache));
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> startRecord " + schema.getFullName() + toString(parentInfo));
        startRecord(schema, parentInfo);
    }

    @Override
    public SaxWriterState unsetCurrentRecord() {
        return unsetCurrentRecord(restoreStateContext(RecordContext.class));
    }

    /**
     * Returns the state saved when the record opened, which the caller makes the next SAX state.
     */
    private SaxWriterState unsetCurrentRecord(RecordContext recordContext) {
        Schema schema = recordContext.getSchema();
        if (_primitiveText.length() > 0 && AvroSchemaUtils.isXmlAttributesWrapper(schema)) {
            // An attribute wrapper record holds the element text in its first field. The primitive is
            // opened and closed here, as the record ends, because the text has no element of its own.
            Field primField = schema.getFields().get(0); // unique field
            setCurrentField(primField, primField.schema());
            setCurrentPrimitive(primField.schema(), SaxWriterState.RECORD);
            unsetCurrentPrimitive();
        }
        // Taken after the wrapped primitive has been closed, so endRecord sees the record's own
        // parent; the hook runs before the prefixes and the context are removed.
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> endRecord " + recordContext.getSchema().getFullName() + toString(parentInfo));
        endRecord(recordContext.getSchema(), parentInfo);
        unsetSchemaNSPrefixes(recordContext.getSchema());
        popCurrentContext();
        return recordContext.getReturnState();
    }

    /**
     * Tries, in order: the fast lookup by name and qualifier position; a startable field whose
     * name and position match; a descent into invisible startable fields, which may open implicit
     * contexts; and, for qualified elements, a name-only match. When nothing matches and the top
     * context is implicit, that context is closed and the search repeats one level out, ending
     * either at a match or at a started context, which yields null.
     */
    @Override
    public SimpleEntry<Field, Schema> lookupFieldByName(String saxName) {
        
        final RecordContext recordContext = getCurrentRecordContext();

        // find field from element position
        Field field = recordContext.lookupFieldFast(saxName, this._qualFieldPos);
        // An ambiguous invisible field is not bound directly, because the element belongs to one
        // of its choice alternatives and is resolved by the invisible descent below.
        if ((field != null) && !isAmbiguous(field, saxName)) {
            return new SimpleEntry<>(field, AvroSchemaUtils.getEffectiveSchema(field));
        }

        // look among the fields that can start next
        List<Field> startableFields = getStartableFields();
        for (Field startableField : startableFields) {
            if (isMatch(saxName, startableField) && !isAmbiguous(startableField, saxName)) {
                return new SimpleEntry<>(startableField, AvroSchemaUtils.getEffectiveSchema(startableField));
            }
        }
        // A successful lookInInvisible has already opened the enclosing field, union and record
        // contexts, so the returned field belongs to the innermost of them.
        for (Field startableField : startableFields) {
            if (AvroSchemaUtils.isInvisible(startableField)) {
                SimpleEntry<Field, Schema> res = lookInInvisible(saxName, startableField);
                if (res != null) {
                    return res;
                }
            }
        }

        // qualified elements: fall back to a match on the field name only
        if (this._qualFieldPos > -1) {
            // Reached when the qualifier position matched no field position, so the name alone
            // decides.
            for (Field startableField : startableFields) {
                if (AvroSchemaUtils.isFieldName(saxName, startableField)) {
                    return new SimpleEntry<>(startableField, AvroSchemaUtils.getEffectiveSchema(startableField));
                }
            }
        }

        // The element may belong to an enclosing record, for example after the last field of an
        // invisible record, so the implicit record is closed and the lookup retried.
        if (!isCurrentContextStarted()) {
            unsetContext(getCurrentContext());
            return lookupFieldByName(saxName);
        }

        return null;

    }

    /**
     * True only while the root alone is open and the element carries the root schema's name, as
     * with a repeated row element.
     */
    @Override
    public boolean isRowWithSameNameAsRoot(String saxName) {
        if (_context.size() == 1 && AvroSchemaUtils.isSchemaName(saxName, _rootSchema)) {
            return true;
        }
        return false;
    }

    /**
     * An invisible field holding a choice (or an array of choices) is ambiguous when one of its alternatives carries
     * the element name.
     */
    private boolean isAmbiguous(Field field, String saxName) {
        if (AvroSchemaUtils.isInvisible(field)) {
            Schema schema = AvroSchemaUtils.getEffectiveSchema(field);
            if (AvroSchemaUtils.isChoiceOrArrayOfChoices(schema)) {
                Schema unionschema = AvroSchemaUtils.getInnerSchema(schema);
                Integer index = AvroSchemaUtils.getAlternativeByName(unionschema, saxName);
                if (index != null) {
                    // Ambiguous
                    return true;
                } else {
                    return false;
                }
            }

        }
        return false;

    }

    /**
     * The path found is kept in insertion order. For an invisible field F whose choice alternative
     * R holds a field x named like the element, res is {F→R, x→schema of x}. The entries before
     * the last are opened in turn: F becomes the current field, an implicit union is opened with
     * R's index as the alternative, and R is opened as an implicit record. The last entry, x, is
     * returned for the caller to start.
     */
    private SimpleEntry<Field, Schema> lookInInvisible(String saxName, Field invisibleField) {
        Map<Field, Schema> res = new LinkedHashMap<>();

        if (lookInInvisible(saxName, invisibleField, res)) {
            int i = 0;

            // every entry but the last is opened as a context, the last one is returned
            for (Entry<Field, Schema> entry : res.entrySet()) {
                Schema entrySchema = entry.getValue();
                Field entryField = entry.getKey();
                i++;
                if (i == res.size()) {
                    return new SimpleEntry<>(entryField, entrySchema);
                }

                setCurrentField(entryField, entrySchema);
                Schema entryFieldSchema = AvroSchemaUtils.getMandatorySchema(entryField.schema());
                if (AvroSchemaUtils.isChoiceOrWrappedChoice(entryFieldSchema)) {
                    Schema unionSchema = AvroSchemaUtils.unwrapSchemaIfWrapped(entryFieldSchema);
                    setCurrentUnion(unionSchema, SaxWriterState.UNION, false);
                    int altIndex = AvroSchemaUtils.getAlternativeByName(unionSchema, entrySchema.getName());
                    setCurrentAlternative(altIndex);
                }
                if (AvroSchemaUtils.isRecord(entrySchema)) {
                    setCurrentRecord(entrySchema, SaxWriterState.RECORD, false);
                }

            }
            return null;

        } else {
            return null;
        }
    }

    /**
     * Only a choice or a record can hide elements; any other inner schema yields false.
     */
    private boolean lookInInvisible(String saxName, Field invisibleField, Map<Field, Schema> res) {
        Schema invisibleSchema = AvroSchemaUtils.getInnerSchema(invisibleField);
        if (AvroSchemaUtils.isChoice(invisibleSchema)) {
            return lookInInvisibleChoice(saxName, invisibleField, invisibleSchema, res);
        } else if (AvroSchemaUtils.isRecord(invisibleSchema)) {
            return lookInInvisibleRecord(saxName, invisibleField, invisibleSchema, res);
        } else {
            return false;
        }
    }

    /**
     * Adds this field, returns at the first direct match or successful nested invisible descent,
     * and removes its own entry on failure, so res holds only the successful path.
     */
    private boolean lookInInvisibleRecord(String saxName, Field invisibleField, Schema recordSchema, Map<Field, Schema> res) {
        res.put(invisibleField, recordSchema);
        for (Field field : recordSchema.getFields()) {
            Schema fieldSchema = AvroSchemaUtils.getInnerSchema(field);
            if (isMatch(saxName, field)) {
                res.put(field, fieldSchema);
                return true;
            } else if (AvroSchemaUtils.isInvisible(field) && lookInInvisible(saxName, field, res)) {
                return true;
            }
        }
        res.remove(invisibleField);
        return false;
    }

    /**
     * Alternatives are tried in declared order, and the first match wins. Each one is checked as
     * is, then unwrapped, then, if the unwrapped alternative is invisible, searched as a record or
     * as a nested choice. Reusing invisibleField as the key overwrites the value, so at most one
     * alternative of this field stays in res.
     */
    private boolean lookInInvisibleChoice(String saxName, Field invisibleField, Schema choiceSchema, Map<Field, Schema> res) {
        for (Schema atlSchema : choiceSchema.getTypes()) {
            res.put(invisibleField, atlSchema);
            if (isMatch(saxName, atlSchema)) {
                return true;
            } else {
                // test wrapped schema
                atlSchema = AvroSchemaUtils.unwrapSchemaIfWrapped(atlSchema);
                if (isMatch(saxName, atlSchema)) {
                    return true;
                } else if (AvroSchemaUtils.isInvisible(atlSchema)) {
                    if (AvroSchemaUtils.isRecord(atlSchema, true)
                            && lookInInvisibleRecord(saxName, invisibleField, atlSchema, res)) {
                        return true;
                    } else if (AvroSchemaUtils.isChoice(atlSchema)) {
                        if (lookInInvisibleChoice(saxName, invisibleField, atlSchema, res)) {
                            return true;
                        }
                    }
                }

                // Removes the failed alternative before the next one is tried.
                res.remove(invisibleField);

            }
        }
        return false;
    }

    /**
     * Besides the original name, an element carrying xsi:type also needs the schema's declared
     * xsi:type attribute value to be equal. For example, <shape xsi:type="circle"> matches only a
     * shape schema whose xsi:type value is circle, and a schema without an attributes schema is
     * rejected.
     */
    private boolean isMatch(String saxName, Schema schema) {
        String originalName = AvroSchemaUtils.getOriginalName(schema);
        if (originalName.equals(saxName)) {
            String xsiTypeValue = _xmlAttributes.get("xsi:type");
            if (xsiTypeValue != null) {
                // check an attribute matches 
                Schema attributesSchema = AvroSchemaUtils.getXmlAttributesSchema(schema);
                if(attributesSchema != null) {
                    Field xsiTypeField = AvroSchemaUtils.getXmlAttributeSchema(attributesSchema, "xsi:type");
                    Schema xsiTypeSchema = AvroSchemaUtils.getMandatorySchema(xsiTypeField.schema());
                    String schemaXsiTypeValue = AvroSchemaUtils.getExpressionProperty(xsiTypeSchema,
                            ExpressionProperty.VALUE);
                    return xsiTypeValue.equals(schemaXsiTypeValue);
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * With a qualifier position, the field position must equal it as well. For example, position 2
     * rejects a same-named field at position 1.
     */
    private boolean isMatch(String saxName, Field field) {
        if (AvroSchemaUtils.isFieldName(saxName, field)) {
            if (this._qualFieldPos > -1) {
                if (this._qualFieldPos == field.pos()) {
                   return true; 
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    
    @Override
    public Schema getCurrentRecordSchema() {
        RecordContext context = getCurrentRecordContext();
        return context == null ? null : context.getSchema();
    }

    /**
     * Records the field position and, for a choice field, the index of the given schema among its
     * union types, or -1 when it is not one of them or the field is not a choice. getParentInfo
     * and startLocation read both values back.
     */
    @Override
    public void setCurrentField(Field field, Schema schema) {
        RecordContext context = getCurrentRecordContext();
        context.setFieldPos(field.pos());
        Schema fieldSchema = AvroSchemaUtils.getInnerSchema(field);
        if (AvroSchemaUtils.isChoice(fieldSchema)) {
            Integer altIndex = fieldSchema.getTypes().indexOf(schema);
            context.setAlternativeIndex(altIndex == null ? -1 : altIndex);
        } else {
            context.setAlternativeIndex(-1);
        }
    }

    /**
     * Gives an empty list rather than null when no record is open.
     */
    @Override
    public List<Field> getStartableFields() {
        RecordContext recordContext = getCurrentRecordContext();
        if(recordContext == null) {
            return new ArrayList<>();
        }
        return recordContext.getStartableFields();
    }

    /**
     * Walks down from the top, past unions, arrays and other contexts, to the nearest record, down
     * to index 0; returns null when there is none.
     */
    private RecordContext getCurrentRecordContext() {
        StateContext context = getCurrentContext();
        int i = _context.size() - 1;
        while (context != null && !(context instanceof RecordContext)) {
            context = i > 0 ? _context.get(--i) : null;
        }
        if (context == null) {
            return null;
        }
        return (RecordContext) context;
    }

    @Override
    public void setCurrentUnion(Schema schema, SaxWriterState state) {
        setCurrentUnion(schema, state, true);
    }

    /**
     * Public so that lookInInvisible can open implicit unions with started set to false.
     */
    public void setCurrentUnion(Schema schema, SaxWriterState state, boolean started) {
        pushContext(schema, new UnionContext(schema, state, started));
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> startUnion " + schema + toString(parentInfo));
        startUnion(schema, parentInfo);
    }

    @Override
    public SaxWriterState unsetCurrentUnion() {
        return unsetCurrentUnion(restoreStateContext(UnionContext.class));
    }

    private SaxWriterState unsetCurrentUnion(UnionContext unionContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> endUnion " + unionContext.getSchema() + toString(parentInfo));
        endUnion(unionContext.getSchema(), parentInfo);
        popCurrentContext();
        return unionContext.getReturnState();
    }

    @Override
    public Schema getCurrentUnionSchema() {
        UnionContext context = getCurrentUnionContext();
        return context == null ? null : context.getSchema();
    }

    /**
     * Relies on a union being on top; otherwise the schema passed on is null.
     */
    @Override
    public Integer lookupAlternativeByName(String altName) {
        return AvroSchemaUtils.getAlternativeByName(getCurrentUnionSchema(), altName);
    }

    /**
     * Only the top context counts here, unlike the record lookup, which searches downwards.
     */
    private UnionContext getCurrentUnionContext() {
        StateContext context = getCurrentContext();
        if (context == null) {
            return null;
        }
        if (context instanceof UnionContext) {
            return (UnionContext) context;
        } else {
            return null;
        }
    }

    /**
     * Must be set before the alternative's content is pushed, since startLocation and
     * getParentInfo read this index for that child.
     */
    @Override
    public void setCurrentAlternative(int altIndex) {
        getCurrentUnionContext().setAlternativeIndex(altIndex);
    }

    @Override
    public void setCurrentMap(Schema schema, SaxWriterState state) {
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        if (schema.getType() != Type.MAP) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.NotAMapSchema", schema));
        }
        pushContext(schema, new MapContext(schema, state));
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> startMap " + schema + toString(parentInfo));
        startMap(schema, parentInfo);
    }

    @Override
    public SaxWriterState unsetCurrentMap() {
        return unsetCurrentMap(restoreStateContext(MapContext.class));
    }

    private SaxWriterState unsetCurrentMap(MapContext mapContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> endMap " + mapContext.getSchema() + toString(parentInfo));
        endMap(mapContext.getSchema(), parentInfo);
        popCurrentContext();
        return mapContext.getReturnState();
    }

    /**
     * No hook fires yet: startMapEntry waits for writeKey, once the key text is known.
     * startLocation has added a {key} segment for now.
     */
    @Override
    public void setCurrentEntry(Schema valueSchema, SaxWriterState state) {
        if (valueSchema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        pushContext(valueSchema, new EntryContext(valueSchema, state));
    }

    /**
     * Replaces the {key} path segment with the real key. The parent index here points at the
     * MapContext, which getParentInfo resolves to this entry, so startMapEntry receives a
     * ParentMapInfo holding this key and the value schema.
     */
    @Override
    public void writeKey(char[] chars, int start, int len) {
        EntryContext context = getCurrentEntryContext();
        String key = new String(chars, start, len);
        context.setKey(key);
        updateEntryLocation(key);
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> startMapEntry " + context.getSchema() + toString(parentInfo));
        startMapEntry(context.getSchema(), parentInfo);
    }

    @Override
    public SaxWriterState unsetCurrentEntry() {
        return unsetCurrentEntry(restoreStateContext(EntryContext.class));
    }

    private SaxWriterState unsetCurrentEntry(EntryContext entryContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> endMapEntry " + entryContext.getSchema() + toString(parentInfo));
        endMapEntry(entryContext.getSchema(), parentInfo);
        popCurrentContext();
        return entryContext.getReturnState();
    }

    @Override
    public Schema getCurrentMapSchema() {
        MapContext context = getCurrentMapContext();
        return context == null ? null : context.getSchema();
    }

    @Override
    public Schema getCurrentMapValueSchema() {
        EntryContext context = getCurrentEntryContext();
        return context == null ? null : context.getSchema();
    }

    private MapContext getCurrentMapContext() {
        StateContext context = getCurrentContext();
        if (context == null) {
            return null;
        }
        if (context instanceof MapContext) {
            return (MapContext) context;
        } else {
            return null;
        }
    }

    private EntryContext getCurrentEntryContext() {
        StateContext context = getCurrentContext();
        if (context == null) {
            return null;
        }
        if (context instanceof EntryContext) {
            return (EntryContext) context;
        } else {
            return null;
        }
    }

    @Override
    public void setCurrentPrimitive(Schema schema, SaxWriterState state) {
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        pushContext(schema, new PrimitiveContext(schema, state));
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> startPrimitive " + schema + toString(parentInfo));
        startPrimitive(schema, parentInfo);
    }

    /**
     * Text is only buffered, because SAX may split it. For example, chunks "12" and "34" are
     * written once as "1234" when the primitive ends.
     */
    @Override
    public void writePrimitive(char[] chars, int start, int len) {
        StateContext primitiveContext = getCurrentContext();
        if (primitiveContext == null || !(primitiveContext instanceof PrimitiveContext)) {
            throw new IllegalArgumentException(
                    Messages.getMessage("SaxWriter.UnexpectedContext", primitiveContext, PrimitiveContext.class));
        }
        _primitiveText.append(chars, start, len);
    }

    @Override
    public SaxWriterState unsetCurrentPrimitive() {
        return unsetCurrentPrimitive(restoreStateContext(PrimitiveContext.class));
    }

    /**
     * Empty text yields only the start and end hooks. The buffer is emptied before writing, so a
     * failure does not carry text into the next primitive, and a RuntimeException from the hook
     * becomes a SaxWriterException with the location and the text.
     */
    private SaxWriterState unsetCurrentPrimitive(PrimitiveContext primitiveContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_primitiveText.length() > 0) {
            String text = _primitiveText.toString();
            _primitiveText.setLength(0);
            if (_isTracing)
                trace("-> writePrimitive " + primitiveContext.getSchema() + toString(parentInfo));
            try {
                writePrimitive(primitiveContext.getSchema(), text.toCharArray(), 0, text.length(), parentInfo);
            } catch (RuntimeException e) {
                throw new SaxWriterException(Messages.getMessage("SaxWriter.CharacterWriteException", _locationBuilder,
                        primitiveContext.getSchema(), _rootSchema.getFullName(), text.replaceAll("\n", "\\\\n")), this, e);
            }
        }
        if (_isTracing)
            trace("-> endPrimitive " + primitiveContext.getSchema() + toString(parentInfo));
        endPrimitive(primitiveContext.getSchema(), parentInfo);
        popCurrentContext();
        return primitiveContext.getReturnState();
    }

    @Override
    public void setCurrentDimension(Schema schema, SaxWriterState state) {
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        if (schema.getType() != Type.ARRAY) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.NotAnArraySchema", schema));
        }
        pushContext(schema, new DimensionContext(schema, state));
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> startDimension " + schema + toString(parentInfo));
        startDimension(schema, parentInfo);
    }

    @Override
    public SaxWriterState unsetCurrentDimension() {
        return unsetCurrentDimension(restoreStateContext(DimensionContext.class));
    }

    private SaxWriterState unsetCurrentDimension(DimensionContext dimensionContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing)
            trace("-> endDimension " + dimensionContext.getSchema() + toString(parentInfo));
        endDimension(dimensionContext.getSchema(), parentInfo);
        popCurrentContext();
        return dimensionContext.getReturnState();
    }

    /**
     * Returns the schema of whatever context is on top; callers use it while an array is on top.
     */
    @Override
    public Schema getCurrentDimensionSchema() {
        return getCurrentContext().getSchema();
    }

    private ParentInfo getCurrentParentInfo() {
        return getParentInfo(getParentContextIndex());
    }

    /**
     * A record gives the current field, plus the field's choice alternative when one is set. A
     * union adds its alternative on top of the info from the context below: when that context is
     * not a union, its alternatives stack is cleared first, so only a chain of nested unions
     * builds up. For example, [Record f, Union alt 1, Union alt 0] yields field f with the stack
     * [alt 1, alt 0]. An entry gives its key, a map defers to the entry above it, an array wraps
     * its enclosing info, and any other kind throws.
     */
    private ParentInfo getParentInfo(int index) {
        if (index < 0) {
            return null;
        }
        StateContext parentContext = _context.get(index);
        if (parentContext instanceof RecordContext) {
            RecordContext recordContext = (RecordContext) parentContext;
            final Field field = recordContext.getCurrentField();
            ParentRecordInfo pi = new ParentRecordInfo(field);
            if (recordContext.getAlternativeIndex() > -1) {
                AlternativeInfo altInfo = new AlternativeInfo().setAltIndex(recordContext.getAlternativeIndex())
                        .setUnionSchema(AvroSchemaUtils.getInnerSchema(field));
                pi.getAlternativesStack().push(altInfo);
            }
            return pi;
        } else if (parentContext instanceof UnionContext) {
            UnionContext unionContext = (UnionContext) parentContext;
            ParentInfo pi = null;
            if (index == 0) {
                pi = new ParentRootUnionInfo();
            } else {
                pi = getParentInfo(index - 1);
                if (!(_context.get(index - 1) instanceof UnionContext)) {
                    pi.getAlternativesStack().clear();
                }
            }
            AlternativeInfo altInfo = new AlternativeInfo().setAltIndex(unionContext.getAlternativeIndex())
                    .setExplicitUnion(true).setUnionSchema(unionContext.getSchema());
            pi.getAlternativesStack().push(altInfo);
            return pi;
        } else if (parentContext instanceof EntryContext) {
            String key = ((EntryContext) parentContext).getKey();
            return new ParentMapInfo(key, parentContext.getSchema());
        } else if (parentContext instanceof MapContext) {
            return getParentInfo(index + 1);
        } else if (parentContext instanceof DimensionContext) {
            return new ParentDimensionInfo(getParentInfo(index - 1), parentContext.getSchema());
        } else {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.InvalidParentContext", parentContext));
        }
    }

    /**
     * Rebuilt for every element, so attributes never carry over from one element to the next.
     */
    private void storeXmlAttributes(Attributes atts) {
        _xmlAttributes.clear();
        for (int i = 0; i < atts.getLength(); i++) {
            if (isValidXmlAttribute(atts, i)) {
                String attrName = toElementName(atts.getURI(i), atts.getLocalName(i), atts.getQName(i));
                _xmlAttributes.put(attrName, atts.getValue(i));
            }
        }
    }
    /**
     * xsi:type is kept although it lies in the xsi namespace; other xsi attributes, such as nil,
     * and the names isInternalXmlAttribute accepts are dropped.
     */
    private boolean isValidXmlAttribute(Attributes atts, int i) {
        if (XmlAttributesUtils.isXsiType(atts, i)) {
            return true;
        } else if (XmlAttributesUtils.inXsiNamespace(atts, i)) {
            return false;
        } else if (isInternalXmlAttribute(atts.getLocalName(i))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Blank values are ignored here and in unsetSchemaNSPrefixes alike, so every start on the
     * namespace context has a matching end.
     */
    private void setSchemaNSPrefixes(Schema schema) {
        String ns = schema.getProp("talend.xml.namespaces");
        if (StringUtils.isBlank(ns)) {
            return;
        }
        _xmlNsContext.start(ns);
    }

    private void unsetSchemaNSPrefixes(Schema schema) {
        String ns = schema.getProp("talend.xml.namespaces");
        if (StringUtils.isBlank(ns)) {
            return;
        }
        _xmlNsContext.end();
    }

    /**
     * Falls back to the qName when the URI or local name is missing, as with a parser not aware of
     * namespaces. A URI with no schema prefix gives the bare local name.
     */
    public String toElementName(String uri, String localName, String qName) {
        if (StringUtils.isBlank(uri) || StringUtils.isBlank(localName)) {
            return qName;
        }
        String prefix = _xmlNsContext.getPrefix(uri);
        return StringUtils.isBlank(prefix) ? localName : prefix + ":" + localName;
    }

    @Override
    public boolean isXmlAttributesWrapper() {
        Schema schema = getCurrentRecordSchema();
        return AvroSchemaUtils.isXmlAttributesWrapper(schema);
    }

    /**
     * Text of an attributes wrapper record waits here until unsetCurrentRecord writes it through
     * the record's first field.
     */
    @Override
    public void writeXmlAttributesWrappedPrimitive(char[] chars, int start, int len) {
        _primitiveText.append(chars, start, len);
    }


    /**
     * The path segment is chosen from the context below before the push; popContext pops first, so
     * endLocation sees that same context and removes the matching segment.
     */
    private void pushContext(Schema schema, StateContext context) {
        startLocation(schema);
        _context.push(context);
    }

    private void popContext() {
        _context.pop();
        endLocation();
    }

    /**
     * The segment depends on the enclosing context: the root schema name, the current field name,
     * {key} under a map, the alternative index under a union, or [] under an array. An entry or
     * primitive parent adds nothing, and endLocation skips the same kinds.
     */
    private void startLocation(Schema schema) {
        StateContext context = getCurrentContext();
        if (context == null) {
            _locationBuilder.startRoot(schema.getName());
        } else if (context instanceof RecordContext) {
            RecordContext recordContext = (RecordContext) context;
            final Field field = recordContext.getCurrentField();
            _locationBuilder.startField(field.name());
        } else if (context instanceof MapContext) {
            _locationBuilder.startField("{key}");
        } else if (context instanceof UnionContext) {
            int altIndex = ((UnionContext) context).getAlternativeIndex();
            _locationBuilder.startAlternative(altIndex);
        } else if (context instanceof DimensionContext) {
            _locationBuilder.startField("[]");
        }
    }

    private void endLocation() {
        StateContext context = getCurrentContext();
        if (context == null) {
            _locationBuilder.endRoot();
        } else if (context instanceof RecordContext) {
            _locationBuilder.endField();
        } else if (context instanceof MapContext) {
            _locationBuilder.endField();
        } else if (context instanceof UnionContext) {
            _locationBuilder.endAlternative();
        } else if (context instanceof DimensionContext) {
            _locationBuilder.endField();
        }
    }

    /**
     * Swaps the segment last started, the {key} placeholder, for the real key.
     */
    private void updateEntryLocation(String fieldName) {
        _locationBuilder.endField();
        _locationBuilder.startField(fieldName);
    }

    public String getCurrentLocation() {
        return _locationBuilder.toString();
    }

    public String getCurrentElementName() {
        return _locationBuilder.peek();
    }

    /**
     * Hooks the subclass implements, called in document order with the parent info of each
     * construct; startWriter and endWriter bracket a document.
     */
    public abstract void startWriter();

    public abstract void startRecord(Schema recordSchema, ParentInfo parentInfo);

    public abstract void endRecord(Schema recordSchema, ParentInfo parentInfo);

    public abstract void startMap(Schema schema, ParentInfo parentInfo);

    public abstract void endMap(Schema schema, ParentInfo parentInfo);

    public abstract void startPrimitive(Schema schema, ParentInfo parentInfo);

    public abstract void endPrimitive(Schema schema, ParentInfo parentInfo);

    public abstract void writePrimitive(Schema schema, char[] chars, int start, int len, ParentInfo parentInfo);

    public abstract void startDimension(Schema schema, ParentInfo parentInfo);

    public abstract void endDimension(Schema schema, ParentInfo parentInfo);

    public abstract void endWriter();

    /**
     * Passed to every RecordContext on creation.
     */
    public abstract boolean acceptsOutOfOrderFields();

    /**
     * Returning true lets checkSchemaIsSupported accept a map root schema.
     */
    public boolean acceptsMapAsRoot() {
        return false;
    }

    public void startUnion(Schema schema, ParentInfo parentInfo) {
        // Nothing to do here
    }

    public void endUnion(Schema schema, ParentInfo parentInfo) {
        // Nothing to do here
    }

    public void startMapEntry(Schema schema, ParentInfo parentInfo) {
        // Nothing to do here
    }

    public void endMapEntry(Schema schema, ParentInfo parentInfo) {
        // Nothing to do here
    }

    public SaxWriterState getState() {
        return _state;
    }

    @Override
    public Schema getRootSchema() {
        return _rootSchema;
    }

    public XmlNamespaceContext getXmlNamespaceContext() {
        return _xmlNsContext;
    }

    @Override
    public RepConfiguration getRepConfiguration() {
        return _repConfiguration;
    }

    @Override
    public void setErrorHandler(SaxWriterErrorHandler errorHandler) {
        _errorHandler = errorHandler;
    }

    @Override
    public SaxWriterErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    /**
     * With a handler set, the message is wrapped with the current location; without one it only
     * goes to the log.
     */
    public void signalWarning(int num, String msg) {
        if (_errorHandler == null) {
            _log.warn(msg);
        } else {
            _errorHandler.warning(new SaxWriterError(num, getCurrentLocation(), msg));
        }
    }

    public void signalError(int num, String msg) {
        if (_errorHandler == null) {
            _log.error(msg);
        } else {
            _errorHandler.error(new SaxWriterError(num, getCurrentLocation(), msg));
        }
    }

    public void signalWarning(int num, String msg, Exception e) {
        if (_errorHandler == null) {
            _log.warn(msg, e);
        } else {
            _errorHandler.warning(new SaxWriterError(num, getCurrentLocation(), msg, e));
        }
    }

    public void signalError(int num, String msg, Exception e) {
        if (_errorHandler == null) {
            _log.error(msg, e);
        } else {
            _errorHandler.error(new SaxWriterError(num, getCurrentLocation(), msg, e));
        }
    }

    /**
     * The message names the writer kind from representation() and the root schema type.
     */
    private void checkSchemaIsSupported() throws SAXException {
        if (AvroSchemaUtils.isMap(_rootSchema) && !acceptsMapAsRoot()) {
            throw new SAXException(
                    Messages.getMessage("SaxWriter.UnsupportedSchema", representation(), _rootSchema.getType()));
        }
    }

    public static boolean isTracing() {
        return _isTracing;
    }

    @Override
    public String toString() {
        return reportStatus();
    }

    /**
     * Needs _state and the location builder, so it only works once a document has started.
     */
    @Override
    public String reportStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("state");
        sb.append(": ");
        sb.append(_state.toString());
        sb.append(", ");
        sb.append("current context");
        sb.append(": ");
        sb.append(getCurrentContext());
        if (!_locationBuilder.isEmpty()) {
            sb.append(", ");
            sb.append("element");
            sb.append(": ");
            sb.append(_locationBuilder);
        }
        return sb.toString();
    }

    public void trace(String msg, Object... args) {
        if (_log.isDebugEnabled()) {
            _log.debug(msg, args);
        }
    }

    private String toString(ParentInfo parentInfo) {
        return parentInfo == null ? "" : ", " + parentInfo.toString();
    }

    /**
     * Keeps the part of the class name before "SaxWriter", in upper case, so a class named
     * XmlSaxWriter gives XML; names without it are kept whole.
     */
    private String representation() {
        String s = this.getClass().getSimpleName();
        int pos = s.indexOf("SaxWriter");
        return pos == -1 ? s : s.substring(0, pos).toUpperCase();
    }

    public boolean isNilElement() {
        return this._isNilElement;
    }
    
    /**
     * Setter kept under the getter's name, so states can reset the nil flag.
     */
    public void isNilElement(boolean _isNilElement) {
        this._isNilElement = _isNilElement;
    }

    public boolean isEmptyArrayElement() {
        return this._isEmptyArrayElement;
    }

    public void clearEmptyArrayElement() {
        this._isEmptyArrayElement = false;
    }

    /**
     * The live map, which the next startElement clears and refills.
     */
    public Map<String, String> getXmlAttributes() {
        return this._xmlAttributes;
    }
}
