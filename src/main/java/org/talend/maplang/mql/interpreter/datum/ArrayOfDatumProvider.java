package org.talend.maplang.mql.interpreter.datum;

/**
 * A datum that gives the datums of its items (nested iterations).
 */
public interface ArrayOfDatumProvider extends MqlDatum {
}
