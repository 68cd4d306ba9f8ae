package org.talend.transform.io.edi.model;

import java.time.LocalDateTime;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiDateConverter;

/**
 * A date-time element; the data object holds it as an ISO local date-time (2023-01-31T12:30:00).
 */
public class EdiDateTimeElement extends EdiSimpleElement {

    public enum DateTimeFormat {
        CCYYMMDDHHMM,
        CCYYMMDDHHMMSS;

        /**
         * The format of an EDI date-time of the given length: 14 or more is CCYYMMDDHHMMSS, less is
         * CCYYMMDDHHMM.
         */
        public static DateTimeFormat from(int length) {
            return length >= 14 ? CCYYMMDDHHMMSS : CCYYMMDDHHMM;
        }
    }

    public EdiDateTimeElement(String name, int qualifierIndex, int positionWithinParent, EdiModel parent,
            Schema schema, int sequenceNo, int maxOccurs) {
        super(name, qualifierIndex, positionWithinParent, parent, schema, sequenceNo, maxOccurs);
    }

    /**
     * Written with seconds when the value has them and the element is long enough.
     */
    @Override
    public String toEdiValue(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // A value that is not an ISO local date-time makes parse throw.
        LocalDateTime dateTime = LocalDateTime.parse(value);
        // "2023-01-31T12:30:00" has 14 digits and keeps its seconds. "2023-01-31T12:30" has 12, as
        // does any value in an element of maximum length 12, so both drop them.
        return DateTimeFormat.from(digitCount(value)) == DateTimeFormat.CCYYMMDDHHMMSS
                ? dateTime.format(EdiDateConverter.YYYYMMDDHHMMSS_FORMATTER)
                : dateTime.format(EdiDateConverter.YYYYMMDDHHMM_FORMATTER);
    }
}
