/*
 * Turns an Avro schema into a tree of FlatElemNode objects for the flat reader and writer. build
 * starts at the root and recurses through setUpFromSchema, which dispatches on the schema type to
 * setUpRecord, setUpChoice or setUpPrimitive; these create child nodes and recurse again. Along
 * the way setUpProperties copies the flat properties found on the layers of schemas and fields met
 * on the way down. The location builder and the id counter are shared by the whole walk, so each
 * child node gets a path and a sequential id. For reading, StopListBuilder runs on the finished
 * tree before build stores it on the configuration.
 */
package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.flat.antlr.CharScanner;
import org.talend.transform.runtime.common.CommonDataFormats;
import org.talend.transform.runtime.common.CommonTypes;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;

/**
 * Builds the element tree of a flat file from its Avro schema: one node per field (an array is its item node
 * repeated, an optional union its inner node that may be absent, any other union a choice of its alternatives), with
 * the flat properties of the schema. For reading, the stop lists are computed too. The root is set on the
 * configuration; problems are added to the error list.
 */
public class FlatElemBuilder {

    private static final Logger _log = LoggerFactory.getLogger(FlatElemBuilder.class);

    private static final String ROW_ELEMENT = "talend.row.element"; //$NON-NLS-1$

    private static final String INITIATOR = "talend.flat.initiator"; //$NON-NLS-1$

    private static final String TERMINATOR = "talend.flat.terminator"; //$NON-NLS-1$

    private static final String INCLUDE_INITIATOR = "talend.flat.include.initiator"; //$NON-NLS-1$

    private static final String INCLUDE_TERMINATOR = "talend.flat.include.terminator"; //$NON-NLS-1$

    private static final String RELEASE = "talend.flat.release"; //$NON-NLS-1$

    private static final String COLUMN = "talend.flat.column"; //$NON-NLS-1$

    private static final String OFFSET = "talend.flat.offset"; //$NON-NLS-1$

    private static final String MIN_LEN = "talend.min.len"; //$NON-NLS-1$

    private static final String MAX_LEN = "talend.max.len"; //$NON-NLS-1$

    private static final String OPERAND = "talend.expr.operand"; //$NON-NLS-1$

    private static final char BACK_SLASH = '\\';

    private final FlatConfiguration _config;

    private final List<FlatElemBuilderError> _errors;

    private final Schema _schema;

    private AvroLocationBuilder _avroLocBuilder;

    private int _nextId;

    private boolean _forReading;

    public FlatElemBuilder(FlatConfiguration config, List<FlatElemBuilderError> errors, Schema schema) {
        _config = config;
        _errors = errors;
        _schema = schema;
    }

    /**
     * Builds the tree and sets it as the root of the configuration; the stop lists are computed only for reading.
     */
    public FlatElemNode build(boolean forReading) {
        long startTime = System.currentTimeMillis();
        // A null schema yields no tree and leaves the configuration's root unchanged.
        if (_schema == null) {
            return null;
        }
        // _forReading is consulted deep in the walk (maps are only reported when reading), so it
        // must be set before setUpFromSchema runs.
        _forReading = forReading;
        // A fresh location builder and counter per call, so building again restarts ids at 1 and
        // paths at the root.
        _avroLocBuilder = new AvroLocationBuilder();
        _nextId = 1;
        _avroLocBuilder.startRoot(_schema.getName());
        FlatElemNode root = new FlatElemNode(AvroSchemaUtils.getStructureName(_schema),
                AvroSchemaUtils.getOriginalName(_schema), _avroLocBuilder.toString());
        // The root starts with no layers; for a record schema the RECORD case adds the schema
        // itself.
        setUpFromSchema(root, _schema, new ArrayList<>());
        _avroLocBuilder.endRoot();
        if (forReading) {
            // Stop lists depend on the whole tree, so they can only be computed after the walk has
            // finished.
            new StopListBuilder(_config, _errors).build(root);
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder("Stop lists of ").append(_schema.getName()).append(":\n")
                        .append(root.getRecordStopLists()).toString());
            }
        }
        // The root is stored on the configuration whether the tree was built for reading or for
        // writing.
        _config.setRootDelimElem(root);
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder("Building ").append(_schema.getName()).append(" ended. Duration ")
                    .append(System.currentTimeMillis() - startTime).append("ms").toString());
        }
        return root;
    }

    /**
     * Sets the node up from its schema. The properties are looked up from the innermost schema outwards (item,
     * array, field), so layers holds the property holders met so far, outermost first.
     */
    private void setUpFromSchema(FlatElemNode elem, Schema schema, List<JsonProperties> layers) {
        switch (schema.getType()) {
        case RECORD:
            layers.add(schema);
            // A type wrapper record gets no node of its own: it stays in the layers, and the
            // wrapped schema is set up on the same node, so the wrapper's properties still apply.
            if (AvroSchemaUtils.isTypeWrapper(schema)) {
                setUpFromSchema(elem, AvroSchemaUtils.unwrapSchema(schema), layers);
            } else {
                setUpProperties(elem, layers);
                setUpRecord(elem, schema);
            }
            break;
        case ARRAY:
            // The array's properties are kept as a layer and its item is set up on the same node;
            // the occurrence bounds are set after the recursion, so they overwrite any value the
            // item set, and a negative schema minimum is raised to 0.
            layers.add(schema);
            setUpFromSchema(elem, schema.getElementType(), layers);
            elem._canIterNotRoot = true;
            elem._occurMinTimes = Math.max(0, AvroSchemaUtils.getMinOccurs(schema));
            elem._occurMaxTimes = AvroSchemaUtils.getMaxOccurs(schema);
            break;
        case UNION:
            if (AvroSchemaUtils.isOptional(schema)) {
                // The union itself is not added as a layer. Setting the minimum to 0 after the
                // recursion makes the node optional even when an inner array set a minimum of,
                // say, 2.
                setUpFromSchema(elem, AvroSchemaUtils.getMandatorySchema(schema), layers);
                elem._occurMinTimes = 0;
            } else {
                // A choice takes its properties from the outer layers only, since the union schema
                // is never added to the list.
                setUpProperties(elem, layers);
                setUpChoice(elem, schema);
            }
            break;
        case MAP:
            // A map gives the node no structure. It is reported as unsupported when reading and
            // passed over without error when writing.
            if (_forReading) {
                String text = Messages.getMessage("FlatElemBuilder.UnsupportedType", elem._identifyingPath, //$NON-NLS-1$
                        schema.getType());
                _errors.add(new FlatElemBuilderError(text));
            }
            break;
        default:
            // A primitive is the innermost layer and ends the recursion.
            layers.add(schema);
            setUpProperties(elem, layers);
            setUpPrimitive(elem, schema);
            break;
        }
    }

    private void setUpRecord(FlatElemNode elem, Schema schema) {
        elem._groupContainer = true;
        elem._groupType = FlatElemNode.GROUP_SEQUENCE;
        for (Schema.Field field : schema.getFields()) {
            _avroLocBuilder.startField(field.name());
            // Ids are handed out in pre-order, because the recursion below runs before the next
            // field is numbered. For fields a (a record with field b) and c, the ids are a=1, b=2,
            // c=3.
            FlatElemNode child = new FlatElemNode(_nextId++, AvroSchemaUtils.getOriginalName(field), elem,
                    _avroLocBuilder.toString());
            // An invisible field is neither shown nor reported.
            child._isVisible = !AvroSchemaUtils.isInvisible(field);
            child._reportElem = child._isVisible;
            // Each field starts a new layer list, so the enclosing record's properties never reach
            // its fields.
            List<JsonProperties> layers = new ArrayList<>();
            layers.add(field);
            setUpFromSchema(child, field.schema(), layers);
            _avroLocBuilder.endField();
        }
    }

    private void setUpChoice(FlatElemNode elem, Schema schema) {
        elem._groupContainer = true;
        elem._groupType = FlatElemNode.GROUP_CHOICE;
        List<Schema> alternatives = schema.getTypes();
        for (int i = 0; i < alternatives.size(); i++) {
            Schema altSchema = alternatives.get(i);
            // A null alternative gives no child; it only makes the whole choice optional.
            if (altSchema.getType() == Schema.Type.NULL) {
                elem._occurMinTimes = 0;
                continue;
            }
            // The index counts skipped null alternatives too, so in [null, A, B] the alternative A
            // is located at index 1.
            _avroLocBuilder.startAlternative(i);
            // The name comes from the unwrapped schema, so a wrapper alternative is named after
            // the type it wraps.
            String name = AvroSchemaUtils.getOriginalName(AvroSchemaUtils.unwrapSchemaIfWrapped(altSchema));
            FlatElemNode child = new FlatElemNode(_nextId++, name, elem, _avroLocBuilder.toString());
            child._isVisible = !AvroSchemaUtils.isInvisible(altSchema);
            child._reportElem = child._isVisible;
            // An alternative starts with no layers, so only its own schema's properties apply to
            // it.
            setUpFromSchema(child, altSchema, new ArrayList<>());
            _avroLocBuilder.endAlternative();
        }
    }

    private void setUpPrimitive(FlatElemNode elem, Schema schema) {
        elem._dataType = CommonTypes.toDataType(schema);
        Integer dataFormat = CommonDataFormats.toDataFormat(schema);
        // A schema with no known data format gets format 0.
        elem._dataFormat = dataFormat == null ? 0 : dataFormat;
        if (AvroSchemaUtils.isDecimal(schema)) {
            elem._decimalPositions = AvroSchemaUtils.getDecimalScale(schema);
        }
        // Lengths from the min.len and max.len properties win; the schema's own limits are used
        // only where setUpProperties left the -1 marker.
        if (elem._minSize == -1) {
            elem._minSize = AvroSchemaUtils.getMinLength(schema);
        }
        if (elem._maxSize == -1) {
            elem._maxSize = AvroSchemaUtils.getMaxLength(schema);
        }
        elem._mayTerminateEarly = _config.isTruncatable();
    }

    /**
     * The flat properties of the node.
     */
    private void setUpProperties(FlatElemNode elem, List<JsonProperties> layers) {
        // Each property is resolved over the same layers with getProp, so the innermost holder
        // that sets it wins.
        elem._rowElem = Boolean.parseBoolean(getProp(layers, ROW_ELEMENT));
        // -1 marks an unset length so that setUpPrimitive can fill it in from the schema.
        elem._minSize = getIntProp(layers, MIN_LEN, -1);
        elem._maxSize = getIntProp(layers, MAX_LEN, -1);
        elem._column = getIntProp(layers, COLUMN, 0);
        elem._startOffset = getIntProp(layers, OFFSET, 0);
        elem._release = getProp(layers, RELEASE);
        // Parents are set up before their children, so an inherited release character passes down
        // through any number of levels.
        if (elem._release == null && elem.getParent() != null) {
            elem._release = elem.getParent()._release;
        }
        String initiator = getProp(layers, INITIATOR);
        // An initiator is kept twice: as a pattern for the scanner when reading, and unescaped for
        // writing. Its include flag is read only when the initiator exists.
        if (initiator != null) {
            elem._initiator = toPattern(initiator);
            elem._origInitiator = StringEscapeUtils.unescapeInitTermForWrite(initiator, _config.getNewLineToUse());
            elem._includeInitiator = Boolean.parseBoolean(getProp(layers, INCLUDE_INITIATOR));
        }
        String terminator = getProp(layers, TERMINATOR);
        if (terminator != null) {
            elem._terminator = toPattern(terminator);
            elem._origTerminator = StringEscapeUtils.unescapeInitTermForWrite(terminator, _config.getNewLineToUse());
            elem._includeTerminator = Boolean.parseBoolean(getProp(layers, INCLUDE_TERMINATOR));
        }
        // The expressions are stored as text here and are not parsed.
        elem._isPresentExprAsText = getProp(layers, ExpressionProperty.IS_PRESENT.getExprPropKey());
        elem._loopCountExprAsText = getProp(layers, ExpressionProperty.LOOP_COUNT.getExprPropKey());
        elem._offsetExprAsText = getProp(layers, ExpressionProperty.OFFSET.getExprPropKey());
        elem._lengthExprAsText = getProp(layers, ExpressionProperty.LENGTH.getExprPropKey());
        elem._utilExprAsText = getProp(layers, ExpressionProperty.UTIL.getExprPropKey());
        elem._isOperand = Boolean.parseBoolean(getProp(layers, OPERAND));
    }

    /**
     * The value of the innermost holder that has the property; an empty value counts as none.
     */
    private static String getProp(List<JsonProperties> layers, String name) {
        // Walks from the last layer, the innermost. With layers [field, array, item] and a
        // terminator on both field and item, the item's value is returned.
        for (int i = layers.size() - 1; i >= 0; i--) {
            String value = layers.get(i).getProp(name);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private int getIntProp(List<JsonProperties> layers, String name, int defaultValue) {
        String value = getProp(layers, name);
        // Surrounding spaces are trimmed. A value that is not a number throws
        // NumberFormatException, and build does not catch it.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * An initiator or terminator as the scanner matches it: \n (and \r\n) stand for the newline of the
     * configuration, \r, \t, \f and \\uXXXX for their characters; the scanner's own escapes (\w, \W, \c{n}, \s{n},
     * \\) are kept. For binary data each character is replaced by its encoded bytes.
     */
    private String toPattern(String text) {
        String newLine = _config.getNewLineToUse();
        StringBuilder sb = new StringBuilder(text.length());
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            // A backslash that ends the text has nothing to escape, so it is kept as a literal,
            // which appendLiteral doubles.
            if (c != BACK_SLASH || i + 1 == len) {
                appendLiteral(sb, c);
                continue;
            }
            // Steps past the backslash, so i now points at the escape letter.
            c = text.charAt(++i);
            switch (c) {
            case 'n':
                appendLiteral(sb, newLine);
                break;
            case 'r':
                // A backslash-r followed by backslash-n stands for one configured newline; i += 2
                // skips the second backslash and its n.
                if (text.startsWith("\\n", i + 1)) { //$NON-NLS-1$
                    appendLiteral(sb, newLine);
                    i += 2;
                } else {
                    appendLiteral(sb, '\r');
                }
                break;
            case 't':
                appendLiteral(sb, '\t');
                break;
            case 'f':
                appendLiteral(sb, '\f');
                break;
            case 'u':
                // Four hex digits must follow the u: with a backslash, u and 0041 at i, digits i+1
                // to i+4 give 'A'. If fewer remain, the escape is kept as written. Non-hex digits
                // throw NumberFormatException.
                if (i + 4 < len) {
                    appendLiteral(sb, (char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    sb.append(BACK_SLASH).append(c);
                }
                break;
            default:
                // Any other escape letter passes through with its backslash, for the scanner to
                // interpret.
                sb.append(BACK_SLASH).append(c);
            }
        }
        String pattern = sb.toString();
        // Binary input arrives as one char per byte, so the pattern has to be made of bytes too.
        if (_config.isBinaryPhysicalEncoding()) {
            pattern = CharScanner.encodeInitTerm(pattern, _config.getEncodingOrDefault());
        }
        return pattern;
    }

    private static void appendLiteral(StringBuilder sb, String s) {
        // Escapes each char of a literal of several chars, such as a CR LF newline.
        for (int i = 0; i < s.length(); i++) {
            appendLiteral(sb, s.charAt(i));
        }
    }

    private static void appendLiteral(StringBuilder sb, char c) {
        // A literal backslash is doubled, so the scanner reads it as a character and not as the
        // start of an escape.
        if (c == BACK_SLASH) {
            sb.append(BACK_SLASH);
        }
        sb.append(c);
    }
}
