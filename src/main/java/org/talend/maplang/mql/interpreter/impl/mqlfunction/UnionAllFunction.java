/*
 * Represents a UNION ALL of several selects, which are held as children. Only the visitor call,
 * the printed form and the copy are defined here.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

/**
 * SELECT ... UNION ALL SELECT ...
 */
public class UnionAllFunction extends AbstractUnionAllFunction {

    public UnionAllFunction() {
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitUnionAll(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // Prints each child in order, with a comma between children and none before the first.
        func("unionAll", buf);
        for (int i = 0; i < getChildrenSize(); i++) {
            if (i > 0) {
                comma(buf);
            }
            getChild(i).print(buf);
        }
        close(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        UnionAllFunction copy = new UnionAllFunction();
        // Only the map-entries flag is copied here.
        copy.setMapEntries(isMapEntries());
        return copy;
    }
}
