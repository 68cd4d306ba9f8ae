package org.talend.maplang.mql.interpreter.impl.datum;

/**
 * The value given by a datum adapter for a path that the value does not have (an unknown field, a
 * field read from a value that is not a record), with the message telling why.
 */
public final class ErrorDatum {

    private final String message;

    private ErrorDatum(String message) {
        this.message = message;
    }

    /**
     * @return an error value carrying the message
     */
    public static Object errorValue(String message) {
        // Returned as Object so an adapter can hand it back in place of a field value. Callers
        // test it with isErrorValue.
        return new ErrorDatum(message);
    }

    public static boolean isErrorValue(Object value) {
        return value instanceof ErrorDatum;
    }
}
