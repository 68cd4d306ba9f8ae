package org.talend.maplang.mql.interpreter.datum;

/**
 * A datum standing for a group of items (GROUP BY).
 */
public interface GroupDatum extends MqlDatum {

    /**
     * @return the items of the group as a stream
     */
    MqlStreamDatum groupStream();
}
