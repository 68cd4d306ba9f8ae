package org.talend.transform.io.edi.model;

import java.time.LocalDate;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiDateConverter;

/**
 * A date element; the data object holds it as an ISO date (2023-01-31).
 */
public class EdiDateElement extends EdiSimpleElement {

    public enum DateFormat {
        CCYYMMDD,
        YYMMDD;

        /**
         * The format of an EDI date of the given length: 8 or more is CCYYMMDD, less is YYMMDD.
         */
        public static DateFormat from(int length) {
            // For example, 8 for 20230131 and 6 for 230131.
            return length >= 8 ? CCYYMMDD : YYMMDD;
        }
    }

    public EdiDateElement(String name, int qualifierIndex, int positionWithinParent, EdiModel parent, Schema schema,
            int sequenceNo, int maxOccurs) {
        super(name, qualifierIndex, positionWithinParent, parent, schema, sequenceNo, maxOccurs);
    }

    /**
     * Written as CCYYMMDD, or as YYMMDD when the element is at most 6 long.
     */
    @Override
    public String toEdiValue(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // "2023-01-31" has 8 digits and gives CCYYMMDD. With a maximum length of 6 the count is
        // cut to 6 and gives YYMMDD. A non-ISO value makes LocalDate.parse throw.
        return EdiDateConverter.fromISODate(LocalDate.parse(value), DateFormat.from(digitCount(value)));
    }
}
