package org.talend.transform.io;

import java.util.HashMap;
import java.util.Map;

/**
 * Context holding the operand values of an expression and the offsets in the
 * xml stream where they were read.
 */
public interface ExprReaderContext {

    /**
     * Shared mutable instance; a write to it is seen by every user.
     */
    public static final Map<String, Object> EMPTY_CACHE = new HashMap<String, Object>();

    public Map<String, Object> getOperandValues();

    public Map<String, Object> getOperandOffsets();
}
