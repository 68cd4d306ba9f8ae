package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A store whose values are read with the MQL schema expected at the path.
 */
public interface MqlPathStore extends HPathStore {

    /**
     * @param mqlSchema the schema of the value at the path, or null
     */
    Object get(String path, MqlSchema mqlSchema) throws HPathStoreException;
}
