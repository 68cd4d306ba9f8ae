package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Collector;
import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The items of an iteration, as a stream that can be consumed once, with the datum they come from;
 * value, schema and paths are those of that datum.
 */
public class MqlStreamDatumImpl implements MqlStreamDatum {

    private final MqlDatum input;

    private final Stream<MqlDatum> stream;

    public MqlStreamDatumImpl(MqlDatum input, Stream<MqlDatum> stream) {
        this.input = input;
        this.stream = stream;
    }

    @Override
    public Stream<MqlDatum> stream() {
        return stream;
    }

    @Override
    public <R> R collect(Collector<MqlDatum, ?, R> collector) {
        return stream.collect(collector);
    }

    @Override
    public Object getValue() {
        return input.getValue();
    }

    @Override
    public boolean hasMqlSchema() {
        return input.hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return input.getMqlSchema();
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamId streamId) {
        return input.get(path, pathSearchPolicy, streamId);
    }
}
