package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.datum.ArrayOfMqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * FROM over several sources (FROM a AS x, b AS y): every combination of items, the source of each
 * one read from the item of the source before it, like nested loops.
 */
public class MultiFromFunction extends AbstractIterFunction implements MqlSingleFunction {

    public MultiFromFunction(IterParam iterParam) {
        super(iterParam);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        Object sourceValue = evalSource(getIterParam(), input);
        // An absent source gives a missing datum, and the child function is never applied.
        if (isAbsent(sourceValue)) {
            return missingDatum();
        }
        // The first parameter starts with no previous aliases or items.
        Stream<MqlDatum> items = iterateAll(this, getIterParam(), sourceValue, input, new ArrayList<>(),
                new ArrayList<>());
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    /**
     * @param sourceValue the value of the source of the parameter, read from the parent
     * @param previousAliases the aliases of the items of the sources before the parameter
     * @param previousItems the items of the sources before the parameter
     * @return one datum per combination of the items of the parameter and of the ones after it
     */
    static Stream<MqlDatum> iterateAll(AbstractIterFunction function, IterParam param, Object sourceValue,
            MqlDatum parent, List<String> previousAliases, List<MqlDatum> previousItems) {
        // Built once per parameter level and shared by every combination produced at that level.
        List<String> aliases = new ArrayList<>(previousAliases);
        aliases.add(MqlUtils.getImplicitAliasForArrayItem(param.getSourceHPath(), param.getSourceNode(),
                param.getAlias(), null));
        // flatMap keeps this lazy: combinations are built as the child consumes them. A source
        // with no items yields no combination for that branch.
        return function.iterate(param, sourceValue, parent).flatMap(item -> {
            // Copied for each item, because each branch needs its own list of items.
            List<MqlDatum> items = new ArrayList<>(previousItems);
            items.add(item);
            if (param.hasNext()) {
                IterParam next = param.next();
                // The next source is read from the current item, which also becomes its parent.
                return iterateAll(function, next, function.evalSource(next, item), item, aliases, items);
            }
            // aliases and items hold one entry per parameter, in order. Example: 2 items in the
            // first source, each giving 3 in the second, yield 6 data.
            return Stream.of(new ArrayOfMqlDatum(function.getContext(), aliases, items));
        });
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitMultiFrom(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("multiFrom", buf, getIterParam());
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        MultiFromFunction copy = new MultiFromFunction(copy(getIterParam()));
        // The stream id is not set by the constructor, so it has to be carried over here.
        copy.setStreamId(getStreamId());
        return copy;
    }
}
