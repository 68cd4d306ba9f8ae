/*
 * Describes what encloses the element a writer is handling: a record field, a root-level union, a
 * map entry or an array dimension. Each is a ParentInfo subclass that reports its governing schema
 * and whether it is a choice. Each parent keeps its own stack of AlternativeInfo entries for
 * unions resolved inside it, and the top of that stack answers the alternative-schema and
 * explicit-union questions. AlternativeInfo holds a union schema and a chosen index, set through
 * chained setters.
 */
package org.talend.transform.io;

import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;

public interface SaxWriterEventInfo {

    /**
     * The private constructor limits subclasses to those declared in this interface. Each subclass
     * fills only the fields relevant to it and passes null for the rest.
     */
    static abstract class ParentInfo {

        public final Field                   _field;

        public final String                  _key;

        public final Schema                  _valueSchema;

        public final Schema                  _arraySchema;

        /**
         * Starts empty for every parent; alternatives are pushed and popped through
         * getAlternativesStack.
         */
        private final Stack<AlternativeInfo> _alternativesStack;

        private ParentInfo(Field field, String key, Schema valueSchema, Schema arraySchema) {
            this._field = field;
            this._key = key;
            this._valueSchema = valueSchema;
            this._arraySchema = arraySchema;
            _alternativesStack = new Stack<>();
        }

        abstract public Schema getSchema();

        public Field getField() {
            return _field;
        }

        public Schema getArraySchema() {
            return _arraySchema;
        }

        public String getKey() {
            return this._key;
        }

        public Schema getValueSchema() {
            return this._valueSchema;
        }

        public Stack<AlternativeInfo> getAlternativesStack() {
            return this._alternativesStack;
        }

        public boolean isAlternative() {
            return !this._alternativesStack.isEmpty();
        }

        /**
         * Returns null when no alternative is open, or when the top one has no index or union yet.
         */
        public Schema getAltSchema() {
            return this._alternativesStack.isEmpty()
                    ? null
                    : this._alternativesStack.peek().getAltSchema();
        }

        /**
         * Returns false when no alternative is open.
         */
        public boolean isExplicitUnion() {
            return this._alternativesStack.isEmpty() ? false
                    : this._alternativesStack.peek().isExplicitUnion();
        }

        abstract public boolean isChoice();
    }

    public static class ParentRecordInfo extends ParentInfo {

        /**
         * The field must be non-null, because both getSchema and isChoice read its schema.
         */
        public ParentRecordInfo(Field field) {
            super(field, null, null, null);
        }

        @Override
        public Schema getSchema() {
            return this._field.schema();
        }

        @Override
        public boolean isChoice() {
            return AvroSchemaUtils.isChoiceOrArrayOfChoices(getSchema());
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.getClass().getSimpleName());
            sb.append(" [");
            sb.append("field=");
            sb.append(this._field);
            sb.append("]");
            return sb.toString();
        }

    }

    /**
     * Has no field, key or value schema. Its schema comes from the top alternative's union and
     * stays null until one is pushed.
     */
    public static class ParentRootUnionInfo extends ParentInfo {

        public ParentRootUnionInfo() {
            super(null, null, null, null);
        }

        @Override
        public Schema getSchema() {
            return this.getAlternativesStack().isEmpty() ? null
                    : this.getAlternativesStack().peek().getUnionSchema();
        }

        /**
         * A root union is treated as a choice whatever its schema.
         */
        @Override
        public boolean isChoice() {
            return true;
        }
    }

    /**
     * The schema reported is the map's value schema. The key is kept for the entry currently being
     * written.
     */
    public static class ParentMapInfo extends ParentInfo {

        public ParentMapInfo(String key, Schema valueSchema) {
            super(null, key, valueSchema, null);
        }

        @Override
        public Schema getSchema() {
            return this._valueSchema;
        }

        @Override
        public boolean isChoice() {
            return AvroSchemaUtils.isChoiceOrArrayOfChoices(getSchema());
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.getClass().getSimpleName());
            sb.append(" [");
            sb.append("key=");
            sb.append(this._key);
            sb.append("]");
            return sb.toString();
        }

    }

    /**
     * Keeps the parent it is nested in, so nested arrays can be walked back outward level by
     * level.
     */
    public static class ParentDimensionInfo extends ParentInfo {

        private final ParentInfo _grandParentInfo;

        public ParentDimensionInfo(ParentInfo grandParentInfo, Schema arraySchema) {
            super(null, null, null, arraySchema);
            this._grandParentInfo = grandParentInfo;
        }

        @Override
        public Schema getSchema() {
            return this._arraySchema;
        }

        @Override
        public boolean isChoice() {
            return AvroSchemaUtils.isChoiceOrArrayOfChoices(getSchema());
        }

        public ParentInfo getGrandParentInfo() {
            return this._grandParentInfo;
        }

        /**
         * This recurses into the grandparent's toString, so it needs a non-null grandparent.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.getClass().getSimpleName());
            sb.append(" [");
            sb.append("arraySchema=");
            sb.append(this._arraySchema);
            sb.append(" ");
            sb.append("grandParentInfo=");
            sb.append(this._grandParentInfo.toString());
            sb.append("]");
            return sb.toString();
        }
    }

    public static class AlternativeInfo {

        /**
         * -1 means no alternative has been chosen yet.
         */
        private int     _altIndex       = -1;

        private boolean _explicitUnion;

        private Schema  _unionSchema;

        public int getAltIndex() {
            return _altIndex;
        }

        /**
         * Each setter returns this for chaining, e.g. new
         * AlternativeInfo().setUnionSchema(u).setAltIndex(0).
         */
        public AlternativeInfo setAltIndex(int altIndex) {
            this._altIndex = altIndex;
            return this;
        }

        public boolean isExplicitUnion() {
            return _explicitUnion;
        }

        public AlternativeInfo setExplicitUnion(boolean explicitUnion) {
            this._explicitUnion = explicitUnion;
            return this;
        }

        public Schema getUnionSchema() {
            return _unionSchema;
        }

        public AlternativeInfo setUnionSchema(Schema unionSchema) {
            this._unionSchema = unionSchema;
            return this;
        }

        /**
         * Example: a union [null, string] with index 1 gives the string schema. An index of -1 or
         * a missing union gives null.
         */
        public Schema getAltSchema() {
            return _unionSchema != null && _altIndex != -1 ? _unionSchema.getTypes().get(_altIndex)
                    : null;
        }
    }

}
