package org.talend.maplang.mql.interpreter.datum;

/**
 * A datum made of an item of the iterated source and the item joined with it (JOIN).
 */
public interface JoinDatum extends MqlDatum {
}
