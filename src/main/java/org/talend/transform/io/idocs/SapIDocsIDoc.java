/*
 * Builds, from an Avro schema of an IDoc, the document's type identifiers and a fixed-width layout
 * of each segment. It also classifies schemas as control segments, data segments or loops. The
 * constructor takes IDOCTYP, CIMTYP and MESTYP from the configuration or from the root schema
 * name. It then walks the schema once to fill the layout map, which is read afterwards through
 * getPosition and getCoordinates. Loop records are descended into but not stored, so segments
 * nested in loops land in the same flat map. A static counter, shared by every instance, hands out
 * document numbers.
 */
package org.talend.transform.io.idocs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaFlatUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.utils.StringUtils;

public class SapIDocsIDoc {
    public static final String LOOP_NODE_PREFIX = "Loop-";

    private final String _idoctyp;

    private final String _cimtyp;

    private final String _mestyp;

    /**
     * Static, so numbering is shared by all instances and restarts only through resetDocnum.
     * AtomicInteger keeps concurrent callers from getting the same number.
     */
    private static final AtomicInteger _docnum = new AtomicInteger(1);

    private final SapIDocsConfiguration _config;

    /**
     * Maps segment name to field name to offset and width. A data segment with a SEGNAM initiator
     * is also stored under the trimmed initiator, which points at the same inner map.
     */
    private final Map<String, Map<String, Coordinates>> _coordinates;

    /**
     * An IDoc element
     * 
     * @param idocSchema
     *            Apache Avro schema
     * @param config
     */
    public SapIDocsIDoc(Schema idocSchema, SapIDocsConfiguration config) {
        super();
        this._config = config;

        // document type
        String rootName = AvroSchemaUtils.getOriginalName(idocSchema);
        // Splits the root name at its last dot, e.g. ORDERS05.ZEXT gives ORDERS05 and ZEXT; with
        // no dot the CIMTYP part is null.
        String[] ids = SapIDocsNamingUtils.toIDocId(rootName);

        // IDOCTYP & CIMTYP
        this._idoctyp = StringUtils.isBlank(config.getIdoctyp()) ? ids[0] : config.getIdoctyp();
        this._cimtyp = StringUtils.isBlank(config.getCimtyp()) ? ids[1] : config.getCimtyp();
        // Only exactly two trailing digits are removed, so a type ending in a single digit keeps
        // it.
        this._mestyp = StringUtils.isBlank(config.getMestyp()) ?
                // For instance, ORDERS05 => ORDERS
                _idoctyp.replaceAll("\\d\\d$", "") : config.getMestyp();

        // Initialize the coordinates map
        this._coordinates = new HashMap<String, Map<String, Coordinates>>();
        init(idocSchema, this._coordinates);

    }

    private void init(Schema idocSchema, Map<String, Map<String, Coordinates>> coordinates) {
        initCoordinates(idocSchema, coordinates);
    }

    public int getPosition(String segmentName, String elementName) {
        // Returns -1 when the segment or the element is unknown.
        Map<String, Coordinates> segCoordinates = this._coordinates.get(segmentName);
        Coordinates coordinates = segCoordinates == null ? null : segCoordinates.get(elementName);
        return coordinates == null ? -1 : coordinates.getPos();
    }

    /**
     * Segments found at any loop depth share one map per name, and a segment name seen twice has
     * its field entries overwritten by the later layout. A field that is neither a segment nor a
     * loop is skipped.
     */
    private void initCoordinates(Schema parentSchema, Map<String, Map<String, Coordinates>> coordinates) {
        for (Schema.Field field : parentSchema.getFields()) {
            Schema childSchema = AvroSchemaUtils.getInnerSchema(field.schema());
            String childName = AvroSchemaUtils.getOriginalName(field);
            if (isSegment(childSchema)) {
                Map<String, Coordinates> segCoordinates = coordinates.get(childName);
                if (segCoordinates == null) {
                    segCoordinates = new HashMap<String, Coordinates>();
                    coordinates.put(childName, segCoordinates);
                }
                initSegCoordinates(childSchema, segCoordinates);
                // A data line names its segment by the SEGNAM initiator, so the layout is also
                // found under that name when reading.
                String initiator = isDataSegment(childSchema) ? AvroSchemaFlatUtils.getInitiator(childSchema.getField("SEGNAM").schema()) : null;
                // A blank or missing initiator adds no alias.
                if (!StringUtils.isBlank(initiator)) {
                    coordinates.put(initiator.trim(), segCoordinates);
                }
            } else if (isLoop(childSchema)) {
                initCoordinates(childSchema, coordinates);
            }
        }
    }

    /**
     * Offsets are the running sum of the preceding fields' widths, in schema field order: widths
     * 10, 3 and 5 give offsets 0, 10 and 13.
     */
    private void initSegCoordinates(Schema segSchema, Map<String, Coordinates> segCoordinates) {
        int pos = 0;
        for (Schema.Field field : segSchema.getFields()) {
            String name = AvroSchemaUtils.getOriginalName(field);
            Schema fieldSchema = AvroSchemaUtils.getInnerSchema(field.schema());
            int maxSize = getMaxLength(fieldSchema);
            segCoordinates.put(name, new Coordinates(pos, maxSize));
            pos += maxSize;
        }
    }

    /**
     * @return the IDOCTYP of the IDOC.
     */
    public String getIdoctyp() {
        return this._idoctyp;
    }

    /**
     * @return the CIMTYP of the IDOC.
     */
    public String getCimtyp() {
        return this._cimtyp;
    }

    /**
     * @return the MESTYP of the IDOC.
     */
    public String getMestyp() {
        return this._mestyp;
    }

    /**
     * @return a new unique internal document number.
     */
    public int getAndIncrementDocnum() {
        return _docnum.getAndIncrement();
    }

    /**
     * Reset the document number generation.
     */
    public static void resetDocnum() {
        // Affects every instance, since the counter is static.
        _docnum.set(1);
    }

    /**
     * @return the _coordinates
     */
    public Map<String, Map<String, Coordinates>> getCoordinates() {
        return _coordinates;
    }

    /**
     * The control segment is recognized by name alone, so EDI_DC40 counts as a segment whatever
     * its fields.
     */
    public boolean isSegment(Schema elemSchema) {
        return isControlSegment(elemSchema) || isDataSegment(elemSchema);
    }

    public boolean isDataSegment(Schema elemSchema) {

        // check the segment is a record
        if (!AvroSchemaUtils.isRecord(elemSchema)) {
            return false;
        }

        // check the record is NOT a loop
        if (isLoop(elemSchema)) {
            return false;
        }

        // A segment must have more than one field
        if (elemSchema.getFields().size() <= 1) {
            return false;
        }

        // A segment must have a field SEGNAM
        if (elemSchema.getField("SEGNAM") == null) {
            return false;
        }

        return true;
    }

    public boolean isControlSegment(Schema elemSchema) {
        String name = AvroSchemaUtils.getOriginalName(elemSchema);
        return "EDI_DC40".equals(name);
    }

    public boolean isLoop(Schema elemSchema) {
        String name = AvroSchemaUtils.getOriginalName(elemSchema);
        // Loops are recognized only by the prefix of the original name, whatever the schema type.
        return name.startsWith(LOOP_NODE_PREFIX);
    }

    /**
     * Zero-based offset of a field within a segment line, and the field's width in characters.
     */
    public static class Coordinates {
        private final int _pos;

        private final int _len;

        public Coordinates(int pos, int len) {
            super();
            this._pos = pos;
            this._len = len;
        }

        public int getPos() {
            return _pos;
        }

        public int getLen() {
            return _len;
        }

    }

    /**
     * @return the _config
     */
    public SapIDocsConfiguration getConfig() {
        return _config;
    }

    /**
     * Falls back to the decimal precision when the schema declares no maximum length, which is
     * signalled by -1.
     */
    public static int getMaxLength(Schema schema) {
        int size = AvroSchemaUtils.getMaxLength(schema);
        if (size == -1) {
            size = AvroSchemaUtils.getDecimalPrecision(schema);
        }
        return size;
    }

}
