package org.talend.maplang.mql.interpreter.datum;

/**
 * Reading a value by the positions of {@link FastIndexes}.
 */
public final class FastPath {

    /**
     * The result of a read by positions that the value does not fit (the path must be read by names).
     */
    public static final Object ERROR = new Object();

    /**
     * Only the ERROR marker is used, so the class is never instantiated.
     */
    private FastPath() {
    }
}
