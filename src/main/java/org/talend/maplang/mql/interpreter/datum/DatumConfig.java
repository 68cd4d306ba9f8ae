package org.talend.maplang.mql.interpreter.datum;

/**
 * How the values of a data model are read and built.
 */
public interface DatumConfig {

    /**
     * The adapter that reads values of the data model and tells records, arrays and maps apart.
     */
    DatumAdapter getDatumAdapter();

    MqlDatumBuilder getMqlDatumBuilder();
}
