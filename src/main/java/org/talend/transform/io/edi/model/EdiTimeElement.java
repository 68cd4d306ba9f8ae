package org.talend.transform.io.edi.model;

import java.time.LocalTime;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiDateConverter;

/**
 * A time element; the data object holds it as an ISO time (12:30:15).
 */
public class EdiTimeElement extends EdiSimpleElement {

    public enum TimeFormat {
        HHMM,
        HHMMSS,
        HHMMSSDD;

        /**
         * The format of an EDI time of the given length: up to 4 is HHMM, 5 or 6 is HHMMSS, more
         * is HHMMSSDD (shorter values are completed with zeros when read).
         */
        public static TimeFormat from(int length) {
            // For example, 4 for 1230, 6 for 123015 and 8 for 12301525.
            if (length <= 4) {
                return HHMM;
            }
            return length <= 6 ? HHMMSS : HHMMSSDD;
        }
    }

    public EdiTimeElement(String name, int qualifierIndex, int positionWithinParent, EdiModel parent, Schema schema,
            int sequenceNo, int maxOccurs) {
        super(name, qualifierIndex, positionWithinParent, parent, schema, sequenceNo, maxOccurs);
    }

    /**
     * Written with the precision of the value, cut to the maximum length of the element: 12:30
     * gives 1230, 12:30:15 gives 123015.
     */
    @Override
    public String toEdiValue(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // "12:30:15.25" counts 8 and gives HHMMSSDD, but with a maximum length of 4 it gives HHMM.
        // A non-ISO time makes LocalTime.parse throw.
        return EdiDateConverter.fromISOTime(LocalTime.parse(value), TimeFormat.from(digitCount(value)));
    }
}
