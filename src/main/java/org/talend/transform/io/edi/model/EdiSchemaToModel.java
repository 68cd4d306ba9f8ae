package org.talend.transform.io.edi.model;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.runtime.common.CommonTypes;

/**
 * Builds the EDI model of a schema. The root record is the main loop; in a loop, a record field
 * whose name starts with "Loop" is a nested loop and any other record field is a segment, whose
 * tag is the first (up to 3) letters or digits of the field name. In a segment, a record field is
 * a composite element and any other field a simple element; an array field repeats. Element
 * positions come from talend.field.seqno, invisible fields are left out.
 */
public class EdiSchemaToModel {

    /**
     * Schema property holding the dictionary reference of an element, e.g. "1251".
     */
    public static final String EDI_ELEM_REF = "talend.edi.ref"; //$NON-NLS-1$

    private static final String SEQUENCE_NO = "talend.field.seqno"; //$NON-NLS-1$

    private static final String LOOP_PREFIX = "Loop"; //$NON-NLS-1$

    /**
     * These codes are compared with CommonTypes.toDataType in asSimpleElement. Any other code
     * gives a plain EdiSimpleElement.
     */
    private static final int DATETIME = 30;

    private static final int DATE = 31;

    private static final int TIME = 32;

    public EdiLoop asLoop(Schema schema) {
        Schema rootSchema = AvroSchemaUtils.getMandatorySchema(schema);
        // The main loop has no qualifier index, no position and no parent, and it occurs once.
        EdiLoop mainLoop = new EdiLoop(AvroSchemaUtils.getOriginalName(rootSchema), -1, -1, null, 1);
        addLoopChildren(mainLoop, rootSchema);
        return mainLoop;
    }

    private void addLoopChildren(EdiLoop loop, Schema recordSchema) {
        for (Field field : recordSchema.getFields()) {
            Schema itemSchema = AvroSchemaUtils.getInnerSchema(field.schema());
            // Primitive fields directly inside a loop are not part of the model. Only records
            // become loops or segments.
            if (AvroSchemaUtils.isInvisible(field) || !AvroSchemaUtils.isRecord(itemSchema)) {
                continue;
            }
            String name = AvroSchemaUtils.getOriginalName(field);
            int qualifierIndex = AvroSchemaUtils.getIndexQualifier(field);
            // Decided on the Avro field name, while the model keeps the original name.
            if (isLoop(field.name())) {
                EdiLoop child = new EdiLoop(name, qualifierIndex, field.pos(), loop,
                        AvroSchemaUtils.getMaxOccurs(field));
                // The child is built before the recursion because its path is taken from its
                // parent at construction.
                loop.addChild(child);
                addLoopChildren(child, itemSchema);
            } else {
                EdiSegment segment = new EdiSegment(name, getSegmentTag(field.name()), qualifierIndex, field.pos(), loop,
                        AvroSchemaUtils.getMaxOccurs(field));
                loop.addChild(segment);
                addElements(segment, itemSchema);
            }
        }
    }

    private void addElements(EdiSegment segment, Schema recordSchema) {
        for (Field field : recordSchema.getFields()) {
            if (AvroSchemaUtils.isInvisible(field)) {
                continue;
            }
            Schema itemSchema = AvroSchemaUtils.getInnerSchema(field.schema());
            String name = AvroSchemaUtils.getOriginalName(field);
            int qualifierIndex = AvroSchemaUtils.getIndexQualifier(field);
            // A record inside a segment is a composite, and its components are read only one level
            // deep.
            if (AvroSchemaUtils.isRecord(itemSchema)) {
                EdiCompositeElement composite = new EdiCompositeElement(name, qualifierIndex, field.pos(), segment,
                        getSequenceNo(field), AvroSchemaUtils.getMaxOccurs(field));
                segment.addElement(composite);
                for (Field componentField : itemSchema.getFields()) {
                    Schema componentSchema = AvroSchemaUtils.getInnerSchema(componentField.schema());
                    // Nested records and invisible fields inside a composite are left out.
                    if (!AvroSchemaUtils.isInvisible(componentField) && !AvroSchemaUtils.isRecord(componentSchema)) {
                        composite.addComponent(newSimpleElement(componentField, composite, componentSchema));
                    }
                }
            } else {
                segment.addElement(newSimpleElement(field, segment, itemSchema));
            }
        }
    }

    private static EdiSimpleElement newSimpleElement(Field field, EdiModel parent, Schema schema) {
        EdiSimpleElement element = asSimpleElement(AvroSchemaUtils.getOriginalName(field),
                AvroSchemaUtils.getIndexQualifier(field), field.pos(), parent, schema, getSequenceNo(field),
                AvroSchemaUtils.getMaxOccurs(field));
        // Set after construction, and null when the schema gives no reference.
        element.setRef(getEDIElemRef(schema));
        return element;
    }

    /**
     * A simple element of the primitive schema: a date, time or date-time element for those data
     * types, a plain simple element otherwise. The element is not added to the parent.
     */
    public static EdiSimpleElement asSimpleElement(String name, int positionWithinParent, EdiModel parent, Schema schema,
            int sequenceNo, int minOccurs, int maxOccurs) {
        // Has no qualifier index, so the path of the element never gets a homonym index.
        return asSimpleElement(name, -1, positionWithinParent, parent, schema, sequenceNo, maxOccurs);
    }

    private static EdiSimpleElement asSimpleElement(String name, int qualifierIndex, int positionWithinParent,
            EdiModel parent, Schema schema, int sequenceNo, int maxOccurs) {
        switch (CommonTypes.toDataType(schema)) {
        case DATE:
            return new EdiDateElement(name, qualifierIndex, positionWithinParent, parent, schema, sequenceNo,
                    maxOccurs);
        case TIME:
            return new EdiTimeElement(name, qualifierIndex, positionWithinParent, parent, schema, sequenceNo,
                    maxOccurs);
        case DATETIME:
            return new EdiDateTimeElement(name, qualifierIndex, positionWithinParent, parent, schema, sequenceNo,
                    maxOccurs);
        default:
            return new EdiSimpleElement(name, qualifierIndex, positionWithinParent, parent, schema, sequenceNo,
                    maxOccurs);
        }
    }

    /**
     * The talend.edi.ref property of the schema, null when absent.
     */
    public static String getEDIElemRef(Schema schema) {
        return schema.getProp(EDI_ELEM_REF);
    }

    /**
     * talend.field.seqno, -1 when missing or not a number.
     */
    private static int getSequenceNo(Field field) {
        String seqNo = field.getProp(SEQUENCE_NO);
        try {
            // For example, "20" gives 20, while "", "abc" and a missing property give -1.
            return (seqNo == null || seqNo.isEmpty()) ? -1 : Integer.parseInt(seqNo);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isLoop(String name) {
        // A case-insensitive prefix test: "Loop1000" and "LOOP_N1" are loops, but "Lo" is not.
        return name.length() >= LOOP_PREFIX.length()
                && name.substring(0, LOOP_PREFIX.length()).equalsIgnoreCase(LOOP_PREFIX);
    }

    /**
     * The leading letters or digits of the name, at most three: "ISA_1" gives "ISA", "N1_2" gives
     * "N1".
     */
    private static String getSegmentTag(String name) {
        int end = 0;
        // Stops at the first char that is not a letter or digit, or after three chars: "BEGIN"
        // gives "BEG", and "_X" gives the empty tag.
        while (end < name.length() && end < 3 && Character.isLetterOrDigit(name.charAt(end))) {
            end++;
        }
        return name.substring(0, end);
    }
}
