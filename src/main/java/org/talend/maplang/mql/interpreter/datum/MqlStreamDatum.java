package org.talend.maplang.mql.interpreter.datum;

import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * A stream of datums (the items of an iteration), with the datum they come from.
 */
public interface MqlStreamDatum extends MqlDatum {

    /**
     * Being a java.util.stream.Stream, the result can be traversed only once.
     */
    Stream<MqlDatum> stream();

    /**
     * Consumes the stream.
     */
    <R> R collect(Collector<MqlDatum, ?, R> collector);
}
