package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * Base of FROM / UNNEST ... RECURSIVE [ON path] [DEPTH $d] [PARENT $p]: each item is followed by
 * its descendants, depth first. The children of an item are the items of the recursive path read
 * in the item (by default the field named like the iterated source); when the path crosses arrays,
 * it is read through them (intermediate paths). Each item keeps its depth (0 for the items of the
 * source) and the value of its parent item (missing for the items of the source).
 */
public abstract class AbstractRecursiveIterFunction extends AbstractIterFunction {

    private String recursivePath;

    private String depthVariable;

    private String parentVariable;

    /**
     * When true, the recursive path is read as given in each item. When false, only its last
     * segment is read.
     */
    private boolean recursiveOn;

    /**
     * When set, these take precedence over the recursive path in getChildrenPaths. They are also
     * shared with copies.
     */
    private String[] intermediatePaths;

    protected AbstractRecursiveIterFunction(IterParam iterParam, String recursivePath) {
        super(iterParam);
        this.recursivePath = recursivePath;
    }

    public String getRecursivePath() {
        return recursivePath;
    }

    public void setDepthVariable(String depthVariable) {
        this.depthVariable = depthVariable;
    }

    public void setParentVariable(String parentVariable) {
        this.parentVariable = parentVariable;
    }

    public boolean hasParentVariable() {
        return parentVariable != null;
    }

    public String getParentVariable() {
        return parentVariable;
    }

    public void setRecursiveOn(boolean recursiveOn) {
        this.recursiveOn = recursiveOn;
    }

    public boolean isRecursiveOn() {
        return recursiveOn;
    }

    public void setIntermediatePaths(String[] intermediatePaths) {
        this.intermediatePaths = intermediatePaths;
    }

    public Range getSourcePathRange() {
        return getIterParam().getSourceHPathRange();
    }

    /**
     * @return the items of the source read from the datum, each followed by its descendants
     */
    protected Stream<MqlDatum> iterateRecursively(MqlDatum datum) {
        IterParam iterParam = getIterParam();
        // The alias is used to strip its own prefix from the first children path, and it is given
        // to every child item.
        String alias = MqlUtils.getImplicitAliasForArrayItem(iterParam.getSourceHPath(), iterParam.getSourceNode(),
                iterParam.getAlias(), null);
        String[] paths = getChildrenPaths(alias);
        // Source items start at depth 0 with a missing parent value. The output is depth first
        // with each item before its descendants.
        return iterate(iterParam, evalSource(iterParam, datum), datum)
                .flatMap(item -> withDescendants(item, 0, MissingDatum.VALUE, alias, paths));
    }

    private Stream<MqlDatum> withDescendants(MqlDatum item, int depth, Object parentValue, String alias,
            String[] paths) {
        // Cancellation is checked once per item, so a deep or wide recursion can still be stopped.
        checkCanceled();
        if (depthVariable != null) {
            // The depth and parent are stored in each item before its children are read, so every
            // item carries its own values.
            asStoreDatum(item).storeValue(depthVariable, depth);
        }
        if (parentVariable != null) {
            asStoreDatum(item).storeValue(parentVariable, parentValue);
        }
        // With no paths there are no descendants, and only the source items are returned.
        if (paths == null) {
            return Stream.of(item);
        }
        // Starting from Stream.of(item) keeps the child lookup lazy: children are read only when
        // the descendants are consumed. Each child gets depth + 1 and this item's value as its
        // parent.
        Stream<MqlDatum> descendants = Stream.of(item)
                .flatMap(parent -> getChildren(parent, paths, alias))
                .flatMap(child -> withDescendants(child, depth + 1, item.getValue(), alias, paths));
        return Stream.concat(Stream.of(item), descendants);
    }

    /**
     * @return the paths to read, one after the other, to get the children of an item, or null when
     *         there is no recursive path
     */
    private String[] getChildrenPaths(String alias) {
        if (intermediatePaths != null) {
            return intermediatePaths;
        }
        if (recursivePath == null) {
            return null;
        }
        // With ON, the whole path is read in each item, e.g. "a.b.children" stays "a.b.children".
        if (recursiveOn) {
            return new String[] { recursivePath };
        }
        // the items hold their children under the name of the iterated source
        String lastSegment = recursivePath;
        int nextDotIndex = HPathUtils.nextDotIndex(lastSegment);
        while (nextDotIndex >= 0) {
            lastSegment = lastSegment.substring(nextDotIndex + 1);
            nextDotIndex = HPathUtils.nextDotIndex(lastSegment);
        }
        return new String[] { MqlUtils.removePredicates(lastSegment) };
    }

    /**
     * The paths are read in the item value only (not in the datums it was made from), so that an
     * item without children does not iterate the source again.
     */
    private Stream<MqlDatum> getChildren(MqlDatum item, String[] paths, String alias) {
        Stream<MqlDatum> datums = Stream.of(item);
        for (int i = 0; i < paths.length; i++) {
            // Only the first path is made relative to the alias. For example, "x.children" with
            // alias "x" becomes "children". The + 1 skips the dot, and a path equal to the alias
            // is kept as is.
            String path = i == 0 && alias != null && MqlUtils.pathStartsWith(paths[i], alias) && !paths[i].equals(alias)
                    ? paths[i].substring(alias.length() + 1)
                    : paths[i];
            // Only the items read by the last path get the alias and the parent item's schema, so
            // children share their parent's schema. Intermediate arrays get neither.
            boolean last = i == paths.length - 1;
            datums = datums.flatMap(datum -> getItems(datum, path, last ? alias : null,
                    last ? item.getMqlSchema() : null));
        }
        return datums;
    }

    private Stream<MqlDatum> getItems(MqlDatum datum, String path, String alias, MqlSchema itemSchema) {
        Object value;
        try {
            // no schema: its full path must not make the path designate the item itself
            value = new SingleMqlDatum(getContext(), datum.getValue(), null).get(path,
                    PathSearchPolicy.SELF_THEN_PARENTS, null);
        } catch (MqlUnknownPathException e) {
            // An unknown path, like a null or missing value below, gives no children and ends that
            // branch.
            return Stream.empty();
        }
        if (value == null || MissingDatum.isMissingValue(value)) {
            return Stream.empty();
        }
        DatumAdapter datumAdapter = getContext().getDatumConfig().getDatumAdapter();
        MqlSchema schema = itemSchema;
        if (schema == null) {
            MqlSchema valueSchema = getContext().getMqlSchemaForValue(value);
            // For an array value, the schema of its items is used, because each element becomes
            // its own item.
            schema = MqlSchemaUtils.isArray(valueSchema) ? valueSchema.getItemSchema() : valueSchema;
        }
        if (!datumAdapter.isArray(value)) {
            // A non-array value becomes a single child.
            return Stream.of(newItemDatum(datum, value, alias, schema));
        }
        // This copy is needed because schema is reassigned above and cannot be captured by the
        // lambda.
        MqlSchema childSchema = schema;
        List<?> children = datumAdapter.getArrayAsList(value);
        return children.stream().map(child -> newItemDatum(datum, child, alias, childSchema));
    }

    protected void printRecursive(String name, StringBuilder buf) {
        IterParam iterParam = getIterParam();
        print(name, buf, iterParam.hasSourceHPath() ? iterParam.getSourceHPath() : iterParam.getSourceNode(),
                optional(iterParam.getAlias()), optional(recursivePath), optional(depthVariable),
                optional(parentVariable));
    }

    protected void finalizeRecursiveIterFunctionCopy(AbstractRecursiveIterFunction copy) {
        // The copy receives the same intermediatePaths array, not a new one.
        copy.setStreamId(getStreamId());
        copy.setDepthVariable(depthVariable);
        copy.setParentVariable(parentVariable);
        copy.setRecursiveOn(recursiveOn);
        copy.setIntermediatePaths(intermediatePaths);
    }
}
