/*
 * Describes an enumeration schema: a fixed symbol schema plus an ordered list of symbol strings
 * that grows as symbols are added.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The schema of enumerations: a list of symbols of a primitive type.
 */
public class EnumMqlSchema extends AbstractMqlSchema {

    private final MqlSchema symbolSchema;

    private final List<String> symbols = new ArrayList<>();

    public EnumMqlSchema(MqlSchema symbolSchema) {
        this.symbolSchema = symbolSchema;
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.ENUM;
    }

    @Override
    public MqlSchema getSymbolSchema() {
        return symbolSchema;
    }

    /**
     * Duplicates are not rejected: adding A twice lists A twice.
     */
    public void addSymbol(String symbol) {
        symbols.add(symbol);
    }

    public List<String> getSymbols() {
        return symbols;
    }

    @Override
    protected AbstractMqlSchema newCopy() {
        EnumMqlSchema copy = new EnumMqlSchema(copyOf(symbolSchema));
        // The copy gets its own list with the same symbols in the same order.
        copy.symbols.addAll(symbols);
        return copy;
    }

    @Override
    public String toString() {
        // For the symbols A and B this gives ENUM[A, B]; the name and symbol type are not shown.
        return "ENUM" + symbols;
    }
}
