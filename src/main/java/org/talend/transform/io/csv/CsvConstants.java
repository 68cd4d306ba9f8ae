/*
 * Holds shared CSV constants; the private constructor stops instantiation.
 */
package org.talend.transform.io.csv;

public class CsvConstants {

    public static final Character DOUBLE_QUOTE_CHAR = '"';

    private CsvConstants() {
    }
}
