package org.talend.transform.io.edi.model;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.runtime.common.CommonTypes;

/**
 * A simple element or component, with the maximum length and data type of its schema.
 */
public class EdiSimpleElement extends EdiElement {

    private static final int CATEGORY_NUMERIC = 101;

    private final int _maxLength;

    private final int _dataType;

    private String _ref;

    public EdiSimpleElement(String name, int qualifierIndex, int positionWithinParent, EdiModel parent, Schema schema,
            int sequenceNo, int maxOccurs) {
        super(name, qualifierIndex, positionWithinParent, parent, sequenceNo, maxOccurs);
        // A maximum length of 0 or less counts as none in digitCount.
        _maxLength = AvroSchemaUtils.getMaxLength(schema);
        _dataType = CommonTypes.toDataType(schema);
    }

    public boolean isNumeric() {
        // Decides whether EdifactCompositeStateWriter swaps '.' for the configured decimal point.
        return CommonTypes.isCategory(CATEGORY_NUMERIC, _dataType);
    }

    /**
     * The reference of the element in the EDI dictionary (e.g. "1251" for an X12 date or date
     * range), null when the schema gives none.
     */
    public String getRef() {
        return _ref;
    }

    /**
     * Set by EdiSchemaToModel after construction.
     */
    public void setRef(String ref) {
        _ref = ref;
    }

    /**
     * The EDI text of a value as read from the data object; dates and times are turned from ISO
     * form into EDI form by the subclasses, other values stay as they are.
     */
    public String toEdiValue(String value) {
        return value;
    }

    /**
     * The number of digits of an ISO date or time text, not above the maximum length of the
     * element when it has one: "12:30" gives 4, "12:30:15" gives 6.
     */
    protected int digitCount(String isoValue) {
        int count = 0;
        for (int i = 0; i < isoValue.length(); i++) {
            if (Character.isDigit(isoValue.charAt(i))) {
                count++;
            }
        }
        // "2023-01-31T12:30:15" counts 14 digits, and with a maximum length of 12 the result is
        // 12, which drops the seconds.
        return _maxLength > 0 ? Math.min(count, _maxLength) : count;
    }
}
