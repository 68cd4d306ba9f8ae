/*
 * Turns an in-memory Mavro object tree (records, maps, choices, arrays and plain values) described
 * by an Avro schema into SAX events for the current content handler. parse wraps the root walk in
 * document and parent-element events, and the walk dispatches each value by its runtime class and
 * then by its schema type. A stack of the fields being parsed drives visibility, naming and
 * index-qualified starts. A second stack holds an indexed-path attribute for each array item or
 * map entry that carries one, and it is attached to the elements started inside that item. Absent
 * mandatory fields get placeholder elements, while a stack of schemas stops cyclic schemas.
 * Namespace prefixes from the schema's "talend.xml.namespaces" property are mapped around the
 * outermost element, and "prefix:name" names are split into URI and local name.
 */
package org.talend.transform.io.mavro;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Function;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.RepProviderContentHandler;
import org.talend.transform.io.utils.XmlNamespaceUtils;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;
import org.talend.transform.mavro.MavroUtils;
import org.talend.transform.runtime.common.CommonConstants;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class MavroSaxReader extends AbstractSaxReader {

    /**
     * Root schema as given; it may be wrapped, so parse unwraps it before walking.
     */
    private final Schema _avroSchema;

    /**
     * Fields whose values are being parsed, pushed and popped by parseField; its top drives
     * isVisibleRecord, parseChoice visibility and startQualifiedElement, and it is empty while the
     * root itself is parsed.
     */
    private Stack<Schema.Field> _currentField = new Stack<Schema.Field>();

    /**
     * Prefix-to-URI map; when null, element and attribute names are passed through without
     * splitting and no prefix mappings are sent.
     */
    private final Map<String, String> _xmlNsMap;

    // mandatory schemas currently being emitted, used to stop on cyclic schemas
    private final Stack<Schema> _mandatorySchemas =new Stack<Schema>();
    /**
     * Set only when the handler implements RepProviderContentHandler; while null, every
     * configuration flag read through getRepProperty falls back to false.
     */
    private RepProviderContentHandler _repProviderContentHandler;

    /**
     * Each pushed set holds exactly one attribute, the indexed element path of the array item or
     * map entry being emitted; the top set becomes the attributes of elements started by name.
     */
    private Stack<AttributesImpl> _currentDsqlPathAttrs = new Stack<AttributesImpl> ();

    /**
     * The root element path is taken from the schema's original name, so parse later emits the
     * root under that name.
     */
    public MavroSaxReader(Schema avroSchema){
        _avroSchema = avroSchema;
        String rootOriginalName = AvroSchemaUtils.getOriginalName(_avroSchema);
        setRecordElementPathToRoot(rootOriginalName);
        _xmlNsMap = XmlNamespaceUtils.getXmlNamespaces(avroSchema.getProp("talend.xml.namespaces"));
    }

    @Override
    public void setContentHandler(ContentHandler c) {
        super.setContentHandler(c);
        if(c instanceof RepProviderContentHandler) {
            _repProviderContentHandler = (RepProviderContentHandler)c;
        }
    }

    /**
     * Events follow a fixed order: document start, parent elements, the root content, then the
     * parent elements and document are closed in reverse.
     */
    @Override
    public void parse(Source input) throws IOException, SAXException {
        startDocument();
        startParentElements();
        parseRoot(getRecordElementName(), AvroSchemaUtils.unwrapSchemaIfWrapped(_avroSchema), input);
        endParentElements();
        endDocument();
    }

    /**
     * Only ObjectSource input is supported; any other Source fails with a SAXException before any
     * root content is emitted.
     */
    private void parseRoot(String recordName, Schema rootSchema, Source input) throws IOException, SAXException {
        if(input instanceof ObjectSource) {
            parseRoot(recordName, rootSchema, (ObjectSource) input);
        }else {
            throw new SAXException(Messages.getMessage("MavroSaxReader.UsupportedSource",input.getClass().getName()));
        }
    }

    /**
     * A null object emits nothing between the parent elements. For a collection, the element type
     * is chosen from the root schema type and every element becomes a sibling element with the
     * same record name, e.g. a list of two records under a RECORD schema yields two record
     * elements. A single object is dispatched by its runtime class, so a lone plain value is
     * rejected; plain values are accepted only inside a collection.
     */
    private void parseRoot(String recordName, Schema rootSchema, ObjectSource input) throws IOException, SAXException {
        Object content = input.getObject();
        if(content == null) {
            return;
        }
        if(content instanceof Collection<?>) {
            if(rootSchema.getType() == Schema.Type.RECORD) {
                @SuppressWarnings("unchecked")
                Iterator<MavroRecord> it = ((Collection<MavroRecord>)content).iterator();
                parseRecords(recordName, it);
            }else if(rootSchema.getType() == Schema.Type.MAP) {
                @SuppressWarnings("unchecked")
                Iterator<MavroMap> it = ((Collection<MavroMap>)content).iterator();
                parseMaps(recordName, rootSchema, it);
            }else if(rootSchema.getType() == Schema.Type.UNION) {
                @SuppressWarnings("unchecked")
                Iterator<MavroChoice> it = ((Collection<MavroChoice>)content).iterator();
                parseChoices(recordName, it);
            }else if(isPrimitive(rootSchema)) {
                @SuppressWarnings("unchecked")
                Iterator<Object> it = ((Collection<Object>)content).iterator();
                parsePrimitives(recordName, rootSchema, it);
            }else {
                throw new SAXException(Messages.getMessage("MavroSaxReader.UsupportedCollection",rootSchema.getType()));
            }
        }else if(content instanceof MavroRecord) {
            parseRecord(recordName, (MavroRecord)content );
        }else if(content instanceof MavroMap) {
            parseMap(recordName, (MavroMap)content );
        }else if(content instanceof MavroChoice) {
            parseChoice(recordName, (MavroChoice)content );
        }else {
            throw new SAXException(Messages.getMessage("MavroSaxReader.UsupportedJavaSource",input.getObject().getClass().getName()));
        }
    }

    /**
     * Each value becomes its own element, all sharing the same name.
     */
    private void parsePrimitives(String localName, Schema schema, Iterator<Object> it ) throws IOException, SAXException{
        while(it.hasNext()){
            Object datum = it.next();
            parsePrimitive(localName, schema, datum);
        }
    }
    private void parseRecords(String recordName, Iterator<MavroRecord> it) throws IOException, SAXException{
        while(it.hasNext()){
            parseRecord(recordName,it.next());
        }
    }

    private void parseMaps(String recordName, Schema schema, Iterator<MavroMap> it) throws IOException, SAXException{
        while(it.hasNext()){
            parseMap(recordName,it.next());
        }
    }

    private void parseChoices(String recordName, Iterator<MavroChoice> it) throws IOException, SAXException{
        while(it.hasNext()){
            parseChoice(recordName,it.next());
        }
    }

    /**
     * Mavro containers are dispatched by their runtime class whatever the schema says; only plain
     * values fall through to the schema switch. A null value gives a nil element unless the schema
     * is NULL, in which case the switch still emits a nil element. Example: a field with an
     * optional string union and value "x" goes to parseUnion, which reparses "x" against the
     * string branch and emits a text element.
     */
    private void parse(String localName, Schema schema, Object datum) throws IOException, SAXException{
        if(datum == null && !schema.getType().equals(Schema.Type.NULL)) {
            parseNull(localName);
        }else if(datum instanceof MavroRecord) {
            parseRecord(localName, (MavroRecord)datum);
        }else if(datum instanceof MavroChoice) {
            parseChoice(localName, (MavroChoice)datum);
        }else if(datum instanceof MavroMap) {
            parseMap(localName, (MavroMap)datum);
        }else if(datum instanceof MavroArray) {
            parseArray(localName, (MavroArray<?>)datum);
        }else {
            switch(schema.getType()) {
                case ENUM:
                case FIXED:
                case STRING:
                case BYTES:
                case INT:
                case LONG:
                case FLOAT:
                case DOUBLE:
                case BOOLEAN:
                    parsePrimitive(localName, schema, datum);
                    break;
                case UNION:
                    parseUnion(localName, schema, datum);
                    break;
                case NULL:
                    parseNull(localName);
                    break;
                default:
                    ; // value ignored, no events sent to the handler
            }
        }
    }

    /**
     * The start tag is delayed until the first field is seen, so that an attributes field in first
     * position can supply the tag's attributes. Fields without a value go to emitMandatoryEvents.
     * An invisible record emits its children with no wrapping element.
     */
    public void parseRecord(String localName, MavroRecord datum) throws IOException, SAXException {
        if(AvroSchemaUtils.isXmlAttributesWrapper(datum.getSchema())) {
            parsePrimitiveWithXmlAttributes(localName, datum);
        }else {
            boolean visible = isVisibleRecord(datum);
            boolean startEmitted = false;
            // parse each field
            for(Schema.Field field : datum.getFields()) {
                if(visible && !startEmitted) {
                    startEmitted = true;
                    // The attributes record at position 0 becomes the start tag's attributes, and
                    // continue keeps it from also being emitted as a child element.
                    if(AvroSchemaUtils.isXmlAttributes(field) && datum.hasValue(0)) {
                        startQualifiedElement(localName, getXmlAttributes((MavroRecord)datum.get(0)));
                        continue;
                    }else {
                        startElementByName(localName);
                    }
                }
                if(datum.hasValue(field.pos())) {
                    parseField(field, datum.get(field.pos()));
                }else {
                    emitMandatoryEvents(field);
                }
            }
            // A visible record with no fields still produces an empty element here.
            if(visible && !startEmitted) {
                startElementByName(localName);
            }
            if(visible) {
                endElement(localName);
            }
        }
    }

    /**
     * Pushing the field before parsing lets nested calls see which field they belong to; the pop
     * restores the enclosing field afterwards.
     */
    private void parseField(Schema.Field field, Object value)throws IOException, SAXException {
        _currentField.push(field);
        parse(AvroSchemaUtils.getOriginalName(field), field.schema(), value);
        _currentField.pop();
    }

    /**
     * The record is always visible when invisible elements are output, or at the root where no
     * field is on the stack. Under a record-typed field the field's own flag decides, and under a
     * choice-typed field the record's schema flag decides.
     */
    private boolean isVisibleRecord(MavroRecord datum) {
        if(isOutputInvisibleElements() ||  _currentField.isEmpty()) {
            return true;
        }
        Schema.Field field = _currentField.peek();
        Schema fieldSchema = AvroSchemaUtils.getEffectiveSchema(field);
        if(AvroSchemaUtils.isRecord(fieldSchema)) {
            return !AvroSchemaUtils.isInvisible(field);
        }
        if(AvroSchemaUtils.isChoice(fieldSchema)) {
            return !AvroSchemaUtils.isInvisible(datum.getSchema());
        }
        return true;
    }

    /**
     * An optional union is reparsed against its mandatory branch, and a null value was already
     * handled earlier in parse.
     */
    private void parseUnion(String localName, Schema schema, Object datum) throws SAXException, IOException {
        if(AvroSchemaUtils.isOptional(schema)){
            parse(localName, AvroSchemaUtils.getMandatorySchema(schema), datum);
        }
        // else: non-optional unions are ignored here
    }

    /**
     * The array itself gets no wrapping element, and each item is emitted under the array's name.
     * Only for arrays of arrays is each inner array wrapped: [[1,2]] named "a" gives
     * <a><a>1</a><a>2</a></a>. An item with an indexed path pushes its attribute set, which is
     * popped once the item is done.
     */
    public void parseArray(String localName, MavroArray<?> datum) throws IOException, SAXException {
        Schema itemsSchema = datum.getItemSchema();
        boolean dimension = itemsSchema.getType() == Schema.Type.ARRAY;
        if (!datum.isEmpty()) {
            Iterator<?> it = datum.iterator();
            int itemIndex = 0;
            while (it.hasNext()) {
                boolean hasElementPath = checkElementPathForAttr(datum.getItemElementPath(itemIndex++));
                if (dimension) {
                    startElementByName(localName);
                }
                parse(localName, itemsSchema, it.next());
                if (dimension) {
                    endElement(localName);
                }
                if (hasElementPath) {
                    _currentDsqlPathAttrs.pop();
                }
            }
        } else {
            // an empty array of arrays or of primitives is emitted as an empty element
            if (dimension || AvroSchemaUtils.isPrimitiveType(itemsSchema)) {
                startElementByName(localName);
                endElement(localName);
            }
        }
    }

    /**
     * Matches paths containing ".#" followed by a digit, e.g. "root.item.#3"; "root.item" does not
     * match. When it returns true it has pushed a set, and the caller must pop it.
     */
    private boolean checkElementPathForAttr(String elementPath) {
        boolean hasIndexedElementPath = elementPath != null && elementPath.matches(".*\\.#\\d(.*)");
        if (hasIndexedElementPath) {
            AttributesImpl indexedAttrs = new AttributesImpl();
            _currentDsqlPathAttrs.push(indexedAttrs);
            addAttribute(indexedAttrs, CommonConstants.TEST_RUN_OUTPUT_SINGLE_ELEM_INDEXEDPATH_ATTR, elementPath);
        }
        return hasIndexedElementPath;
    }

    /**
     * The alternative value is emitted under the alternative's own original name, inside a
     * localName element unless the current field is invisible. Example: choice "c" holding
     * alternative "x" gives <c><x>…</x></c>.
     */
    public void parseChoice(String localName, MavroChoice datum) throws IOException, SAXException {
        if(datum.getAlternativeIndex() == -1) {
            return; // no alternative selected
        }
        Schema alternativeSchema = datum.getAlternativeSchema();
        boolean visible = !isCurrentFieldInvisible();
        String alternativeName = AvroSchemaUtils.getOriginalName(alternativeSchema);
        if(visible) {
            startElementByName(localName);
        }
        parse(alternativeName, alternativeSchema, datum.getAlternativeValue());

        if(visible) {
            endElement(localName);
        }
    }

    /**
     * Produces <localName><entry><key>k</key><value>v</value></entry>…</localName>. Every key is
     * written as a string, while each value uses the map's value schema. Entry path attributes are
     * pushed and popped around each entry.
     */
    public void parseMap(String localName, MavroMap datum) throws IOException, SAXException {
        startElementByName(localName);
        int entryIndex = 0;
        for(Map.Entry<?,?> entry : datum.entrySet()) {
            boolean hasEntryElemPath = checkElementPathForAttr(datum.getEntryElementPath(entryIndex++));
            startElementByName("entry");
            parsePrimitive("key", SchemaBuilder.builder().stringType(), entry.getKey());
            parse("value", datum.getValueSchema(), entry.getValue());
            endElement("entry");
            if (hasEntryElemPath) {
                _currentDsqlPathAttrs.pop();
            }
        }
        endElement(localName);
    }

    /**
     * Through startElementByName, a current indexed-path attribute set is attached to this
     * element.
     */
    public void parsePrimitive(String localName, Schema schema, Object datum) throws IOException, SAXException {
        startElementByName(localName);
        characters(localName, schema, datum);
        endElement(localName);
    }
    private void parseNull(String localName) throws SAXException {
        emitNilElement(localName);
    }

    /**
     * At the root no field is on the stack, so the choice counts as visible.
     */
    private boolean isCurrentFieldInvisible() {
        return _currentField.isEmpty() ? false : AvroSchemaUtils.isInvisible(_currentField.peek());
    }

    /**
     * Emits placeholders for an absent value. Nothing is emitted for optional or invisible fields,
     * or for arrays with minOccurs at or below zero. A nullable primitive or union gives a nil
     * element, and an attribute wrapper gives an empty element. Otherwise an element with its
     * mandatory descendants is emitted, unless the schema is already being emitted higher up, in
     * which case this field is skipped entirely.
     */
    private void emitMandatoryEvents(Schema.Field field) throws SAXException {
        if(AvroSchemaUtils.isOptional(field)) {
            return; // nothing mandatory
        }
        if(AvroSchemaUtils.isInvisible(field)) {
            return; // no events for invisible fields
        }
        String localName = AvroSchemaUtils.getOriginalName(field);
        Schema schema = AvroSchemaUtils.getEffectiveSchema(field.schema());
        if (AvroSchemaUtils.isArray(schema)) {
            if (AvroSchemaUtils.getMinOccurs(schema) <= 0) {
                return; // array may be empty - nothing mandatory
            }
        }
        if(AvroSchemaUtils.getNullable(field)
                && (AvroSchemaUtils.isPrimitiveType(schema) || AvroSchemaUtils.isUnion(schema))) { //unwrapped nullable
            emitNilElement(localName);
        }else if(AvroSchemaUtils.isXmlAttributesWrapper(schema)) {
            startElementByName(localName);
            endElement(localName);
        }else if(!_mandatorySchemas.contains(schema)){ // guard to avoid never ending recursivity
            startElementByName(localName);
            emitMandatoryEvents(schema);
            endElement(localName);
        }
    }

    /**
     * The schema stays on the stack while its content is emitted, so a field reached again through
     * a cycle is skipped. A record recurses into each field. An array emits its item schema's
     * mandatory content directly inside the field element, with no item element. Other types add
     * nothing inside the element.
     */
    private void emitMandatoryEvents(Schema schema) throws SAXException {
        // add appends to the top of the Stack, so the pop below removes this same entry.
        _mandatorySchemas.add(schema);
        switch(schema.getType()) {
            case RECORD:
                for(Schema.Field child : schema.getFields()) {
                    emitMandatoryEvents(child);
                }
                break;
            case ARRAY:
                Schema itemSchema = AvroSchemaUtils.getEffectiveSchema(schema.getElementType());
                if(_mandatorySchemas.contains(itemSchema)) {
                    break;
                }
                emitMandatoryEvents(itemSchema);
                break;
            default:
                break;
        }
        _mandatorySchemas.pop();
    }

    public boolean isOutputInvisibleElements() {
        return getRepProperty(RepConfiguration::isOutputInvisibleElements, false);
    }

    public boolean isPadOutput() {
        return getRepProperty(RepConfiguration::isPadOutput, false);
    }

    public boolean isOutputOmitMapEntryKeyValue() {
        return getRepProperty(RepConfiguration::isOutputOmitMapEntryKeyValue, false);
    }

    /**
     * The configuration is read again on each call, so the result follows the handler's current
     * configuration as it changes during parsing.
     */
    private <T> T getRepProperty(Function<RepConfiguration, T> f, T defaultValue) {
        if(_repProviderContentHandler == null) {
            return defaultValue;
        }
        RepConfiguration repConfiguration = _repProviderContentHandler.getCurrentRepConfiguration();
        return repConfiguration == null ? defaultValue : f.apply(repConfiguration);

    }

    /**
     * Called only before the outermost element starts; it declares every prefix of the namespace
     * map.
     */
    private void startXmlPrefixMappingIfNeeded() throws SAXException {
        if(_xmlNsMap != null) {
            for(Map.Entry<String, String> en : _xmlNsMap.entrySet()) {
                getContentHandler().startPrefixMapping(en.getKey(), en.getValue());
            }
        }
    }

    private void endXmlPrefixMappingIfNeeded() throws SAXException {
        if(_xmlNsMap != null) {
            for(Map.Entry<String, String> en : _xmlNsMap.entrySet()) {
                getContentHandler().endPrefixMapping(en.getKey());
            }
        }
    }

    /**
     * Field 0 of the wrapper holds the value and field 1 holds the attributes record. An explicit
     * null value adds a nil attribute, with or without declared attributes. Text is written only
     * for a non-null value. Example: a null value with no attributes gives a start tag with only
     * the nil attributes, no text, then the end tag.
     */
    private void parsePrimitiveWithXmlAttributes(String localName, MavroRecord datum) throws SAXException{
        Schema primitiveSchema = datum.getSchema().getFields().get(0).schema();
        if(datum.hasValue(0) && datum.get(0) == null) {
            if(datum.hasValue(1)) {
                startQualifiedElement(localName, addNilAttribute(getXmlAttributes((MavroRecord)datum.get(1))));
            }else {
                startQualifiedElement(localName, getNilAttributes()); // no defined xml attributes + nil attribute
            }
        }else if(datum.hasValue(1)) {
            startQualifiedElement(localName, getXmlAttributes((MavroRecord)datum.get(1)));
        }else {
            startElementByName(localName);
        }
        if(datum.hasValue(0) && datum.get(0) != null) {
            characters(localName, primitiveSchema, datum.get(0));
        }
        endElement(localName);
    }

    /**
     * The indexed-path attribute is copied first; reading index 0 relies on each pushed set
     * holding a single attribute. The record's own attributes follow.
     */
    private AttributesImpl getXmlAttributes(MavroRecord attrRecord) {
        AttributesImpl attrs = new AttributesImpl();
        AttributesImpl indexedPathAttr = _currentDsqlPathAttrs != null && !_currentDsqlPathAttrs.isEmpty() ? _currentDsqlPathAttrs.peek() : null;
        if (indexedPathAttr != null) {
            addAttribute(attrs, CommonConstants.TEST_RUN_OUTPUT_SINGLE_ELEM_INDEXEDPATH_ATTR, indexedPathAttr.getValue(0));
        }
        if(attrRecord != null) {
            addAttributes(attrs, attrRecord);
        }
        return attrs;
    }

    /**
     * Unset or null attributes are skipped, and nested records are flattened, so their fields
     * become attributes of the same element.
     */
    private void addAttributes(AttributesImpl attrs, MavroRecord attrRecord) {
        for(Schema.Field field: attrRecord.getSchema().getFields()) {
            Object attrValue = attrRecord.getOpt(field.pos()).orElse(null);
            if(attrValue == null) {
                continue;
            }
            if(attrValue instanceof MavroRecord) {
                addAttributes(attrs, (MavroRecord)attrValue);
            }else {
                addAttribute(attrs, field, attrValue);
            }
        }
    }

    private void addAttribute(AttributesImpl attrs, Schema.Field field, Object attrValue) {
        String attrName = AvroSchemaUtils.getOriginalName(field);
        addAttribute(attrs, attrName, Objects.toString(attrValue));
    }

    /**
     * Text comes from the Mavro value's string conversion, padded according to the schema when pad
     * output is configured, and is sent in one characters call.
     */
    public void characters(String localName, Schema schema, Object datum) throws SAXException{
       String value = MavroUtils.fromMavroValue(schema, datum);
       if(isPadOutput()) {
           value = MavroUtils.pad(value, schema);
       }
       _contentHandler.characters(value.toCharArray(), 0, value.length());
    }

    @Override
    public void startElement(String localName) throws SAXException {
        startElement(localName, EMPTY_ATTR);
    }

    /**
     * Prefix mappings are started just before the outermost element. A name whose prefix is known
     * is split into namespace URI and local part.
     */
    @Override
    public void startElement(String localName, Attributes attrs) throws SAXException {
        if(getXpathLocation().isEmpty()) {
            startXmlPrefixMappingIfNeeded();
        }
        if(_xmlNsMap != null) {
            String[] parts = extractParts(localName);
            if(parts.length == 2) {
                startElement(parts[0], parts[1], localName, attrs);
                return;
            }
        }
        super.startElement(localName, attrs);
    }

    /**
     * The indexed overload is used only when the element name equals the current field's original
     * name. Elements such as map "entry" or a choice alternative, started while a different field
     * is on the stack, start normally.
     */
    private void startQualifiedElement(String localName, AttributesImpl attrs ) throws SAXException {
        // remove index part and store it in the corresponding attribute
        // for safety check the localName
        if(!_currentField.isEmpty()) {
            Schema.Field field = _currentField.peek();
            String localFieldName = AvroSchemaUtils.getOriginalName(field);
            if(localName.equals(localFieldName)) {
                int qualifiedIndex = AvroSchemaUtils.getIndexQualifier(field);
                if(qualifiedIndex > 0) {
                    startElement(localName, attrs, qualifiedIndex, field.pos());
                    return;
                }
            }
        }
        startElement(localName, attrs);
    }

    /**
     * Every element started by name within an indexed item, including nested children, reuses the
     * item's attribute set until that item is popped.
     */
    private void startElementByName(String localName) throws SAXException {
        AttributesImpl currentAttribute = (_currentDsqlPathAttrs.empty()) ? new AttributesImpl() : _currentDsqlPathAttrs.peek();
        startQualifiedElement(localName, currentAttribute);
    }

    /**
     * Mirrors startElement's splitting so the end tag carries the same URI and local name as its
     * start tag.
     */
    @Override
    public void endElement(String localName) throws SAXException {
        String[] parts = _xmlNsMap != null ? extractParts(localName) : null;
        if(parts != null && parts.length == 2) {
            endElement(parts[0], parts[1], localName);
        } else {
            super.endElement(localName);
        }
        // The prefix mappings end after the outermost element, qualified or not.
        if(getXpathLocation().isEmpty()) {
            endXmlPrefixMappingIfNeeded();
        }
    }

    /**
     * Attributes are typed CDATA. A known prefix yields a namespaced attribute; otherwise the
     * namespace is empty.
     */
    private void addAttribute(AttributesImpl attrs, String localName, String value) {
        if(_xmlNsMap != null) {
            String[] parts = extractParts(localName);
            if(parts.length == 2) {
                attrs.addAttribute(parts[0], parts[1], localName, "CDATA", value);
                return;
            }
        }
        attrs.addAttribute("", localName, localName, "CDATA", value);
    }

    /**
     * Example: with xs mapped to a URI, "xs:id" gives {uri, "id"}. "id", "foo:id" with an unknown
     * prefix, and "a:b:c" are each returned whole as a single element, which callers treat as
     * unqualified.
     */
    private String[] extractParts(String localName) {
        String[] components = localName.split(":");
        if(components.length == 2) {
            String prefix = components[0];
            String realLocalName = components[1];
            String uri = _xmlNsMap.get(prefix);
            if(uri != null) {
                return new String[] {uri, realLocalName};
            }
        }
        return new String[] {localName};
    }

    /**
     * Enums count as primitive here, so collections of enum values take the parsePrimitives path.
     */
    private boolean isPrimitive(Schema schema) {
        if(AvroSchemaUtils.isPrimitiveType(schema, true) || AvroSchemaUtils.isEnum(schema)) {
            return true;
        }
        return false;
    }

}
