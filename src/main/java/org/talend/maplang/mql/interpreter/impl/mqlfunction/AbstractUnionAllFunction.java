package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.MqlConstants;

/**
 * Base of UNION ALL: the results of the selects (children) are put one after the other in one
 * array; the items of a result that is an array (an iteration, an array, another union) are added
 * one by one, a missing result adds nothing.
 */
public abstract class AbstractUnionAllFunction extends AbstractMqlFunction implements MqlSingleFunction {

    private boolean mapEntries;

    public String getUnionName() {
        return MqlConstants.UNION_ALL;
    }

    public void setMapEntries(boolean mapEntries) {
        this.mapEntries = mapEntries;
    }

    public boolean isMapEntries() {
        return mapEntries;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        ArrayMqlSchema arraySchema = getOutputArrayMqlSchema();
        // With mapEntries, map results are merged as entries into a map builder; otherwise items
        // go into an array.
        MqlDatumBuilder.ArrayMapDatumBuilder builder = mapEntries
                ? getMqlDatumBuilder().getMapDatumBuilder(arraySchema, getContext())
                : getMqlDatumBuilder().getArrayMapDatumBuilder(arraySchema, getContext());
        DatumAdapter datumAdapter = getContext().getDatumConfig().getDatumAdapter();
        // Only the outermost union opens "#i" output elements. Nested unions report under the
        // element of the outer child, so elements are not nested twice.
        boolean root = !(getParent() instanceof AbstractUnionAllFunction);
        for (int i = 0; i < getChildrenSize(); i++) {
            if (root) {
                getContext().enterOutputElement("#" + i);
            }
            try {
                MqlDatum result = getChildAsSingleFunction(i).apply(input);
                if (isMissingDatum(result)) {
                    continue;
                }
                Object value = result.getValue();
                // Arrays are always flattened; maps are flattened only with mapEntries. Any other
                // value becomes one item.
                if (datumAdapter.isArray(value) || mapEntries && datumAdapter.isMap(value)) {
                    builder.addAllItems(result);
                } else {
                    builder.addItem(result);
                }
            } finally {
                if (root) {
                    getContext().exitOutputElement();
                }
            }
        }
        return builder.build();
    }
}
