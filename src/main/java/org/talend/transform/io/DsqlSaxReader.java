/*
 * Lets a reader be flagged as used with the Dsql runtime.
 */
package org.talend.transform.io;

public interface DsqlSaxReader {

    void setUsedWithDsqlRuntime(boolean usedWithDsqlRuntime);

    boolean isUsedWithDsqlRuntime();
}
