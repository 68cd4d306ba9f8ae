package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * Builds the datums (values of the data model) produced by the query language functions.
 */
public interface MqlDatumBuilder {

    /**
     * Builds a record, field after field.
     */
    interface RecordDatumBuilder {

        /**
         * Returns a builder so that field additions can be chained.
         */
        RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField);

        MqlDatum build();

        /**
         * @param parent the datum the record is built from, searched for the paths the record does
         *            not know
         */
        MqlDatum build(MqlDatum parent);
    }

    /**
     * Builds an array, or a map from record items {key, value}.
     */
    interface ArrayMapDatumBuilder {

        ArrayMapDatumBuilder addItem(MqlDatum item);

        /**
         * @param itemElementPath the output element path of the item (used to report errors)
         */
        default ArrayMapDatumBuilder addItem(MqlDatum item, String itemElementPath) {
            // By default the element path is dropped and the item is added as by addItem(item).
            return addItem(item);
        }

        /**
         * Adds all the items of an array (or entries of a map) datum.
         */
        ArrayMapDatumBuilder addAllItems(MqlDatum items);

        default ArrayMapDatumBuilder addAllItems(MqlDatum items, String itemsElementPath) {
            // By default the element path is dropped and the items are added as by
            // addAllItems(items).
            return addAllItems(items);
        }

        /**
         * Sets the item at an index; only arrays have indexes.
         */
        default ArrayMapDatumBuilder setItem(int index, MqlDatum item) {
            // By default every builder refuses indexed setting and reports that the datum is not
            // an array, so only builders that override this accept indexes.
            throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
        }

        MqlDatum build();
    }

    MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, MqlInterpreterContext context);

    RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context);

    /**
     * @return a map builder when the schema is a map, else an array builder
     */
    ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context);

    ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context);

    ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context);
}
